package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Cancels the horizontal slide of pages to the right of the current one, keeping them in place. */
public class SlideOutTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        float translationX = -view.getWidth() * position;
        // Pages on the left slide out normally; pages on the right are shifted back by exactly
        // their offset, staying put beneath.
        if (position < 0) {
            translationX = 0;
        }
        view.setTranslationX(translationX);
    }
}
