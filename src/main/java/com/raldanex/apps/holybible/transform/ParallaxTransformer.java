/*
 * Shifts a page's content, not the view itself, sideways in step with its pager offset.
 */
package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Horizontal parallax motion tied to pager position. */
public class ParallaxTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();
        int parallax = 0;
        if (position < 0) {
            parallax = (int) (width * position);
        } else if (position > 0) {
            // Both branches equal width times position truncated, e.g. width 1000 at 0.25 scrolls
            // 250 and at -0.25 scrolls -250.
            parallax = -(int) (width * -position);
        }
        view.setScrollX(parallax);
    }
}
