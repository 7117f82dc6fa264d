package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Scales and fades the page to the right of the current one while holding it in place. */
public class FadeScaleTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        float alpha = 1f;
        float translationX = 0f;
        float scale = 1f;

        // Only the incoming page on the right is changed: at position 0.5 it is scaled to 0.875,
        // half faded, and shifted back by half its width so it stays in place.
        if (position > 0 && position < 1f) {
            scale = ((1f - Math.abs(position)) * 0.25f) + 0.75f;
            translationX = -position * page.getWidth();
            alpha = 1f - position;
        }

        page.setAlpha(alpha);
        page.setTranslationX(translationX);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
