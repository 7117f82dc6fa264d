/*
 * Shrinks and dims pages near the center slot and nudges them back toward it; pages beyond one
 * page away are reset to full size and opacity.
 */
package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Zooms out adjacent pages while keeping them partially visible. */
public class ZoomOutTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        final float minScale = 0.85f;
        final float minAlpha = 0.5f;

        float alpha = 1f;
        float translationX = 0f;
        float scale = 1f;

        if (position >= -1f && position <= 1f) {
            // Scale never drops below 0.85, e.g. position 0.1 gives 0.9.
            scale = Math.max(minScale, 1f - Math.abs(position));
            float heightShrink = page.getHeight() * (1f - scale);
            float verticalMargin = heightShrink / 2f;
            float horizontalMargin = page.getWidth() * (1f - scale) / 2f;

            // The sign flips with side so both neighbors are pulled toward the center.
            translationX = position < 0
                    ? (horizontalMargin - (verticalMargin / 2f))
                    : (-horizontalMargin + (verticalMargin / 2f));
            // Alpha maps scale 0.85–1 onto 0.5–1, so scale 0.9 gives about 0.67.
            alpha = minAlpha + ((scale - minScale) / (1f - minScale)) * (1f - minAlpha);
        }

        page.setAlpha(alpha);
        page.setTranslationX(translationX);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
