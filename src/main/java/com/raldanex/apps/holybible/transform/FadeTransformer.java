/*
 * Fades each page by its distance from the centered slot.
 */
package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Alpha-only page transition. */
public class FadeTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // Position 0 gives alpha 1, ±0.5 gives 0.5, ±1 gives 0, and 2 gives 1 again.
        float blend = Math.abs(Math.abs(position) - 1f);
        page.setAlpha(blend);
    }
}
