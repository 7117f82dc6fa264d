/*
 * Tilts each page around its top-center point by 15 degrees per page of offset.
 */
package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Rotates pages around a top-center pivot. */
public class RotateTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(0f);
        view.setTranslationX(0f);
        // Position 1 turns the page -15 degrees and -1 turns it 15.
        view.setRotation(-15f * position);
    }
}
