package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Pass-through transform that leaves pages unchanged. */
public class NoTransformer implements ViewPager.PageTransformer {
    /**
     * Leaves every page untouched, giving the pager's plain slide.
     */
    @Override
    public void transformPage(View view, float position) {
    }
}
