/*
 * Swings pages around their vertical axis in proportion to their offset.
 */
package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** 3D rotation transform around the Y axis. */
public class RotateYTransformer implements ViewPager.PageTransformer {
    private static final float ROT_MAX = -30.0f;

    @Override
    public void transformPage(View view, float position) {
        // Position 0.5 gives -15 degrees and 1 gives -30; nothing clamps larger offsets.
        float rotation = position * ROT_MAX;
        view.setRotationY(rotation);
    }
}
