package com.raldanex.apps.holybible.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.raldanex.apps.holybible.R;

/** Slide transform with parallax on the inner scroll container. */
public class ParallaxSlideTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // Pages outside [-1, 1] only have their alpha reset.
        if (position < -1
                || !(position <= 1)) { // [-Infinity,-1)U(1,+Infinity]
            view.setAlpha(1);
        } else { // [-1,1]
            // Requires every page to contain a view with id sv; otherwise this throws.
            View parallaxView = view.findViewById(R.id.sv);
            // Moving the inner view back by half the page width per unit makes it travel at half
            // speed.
            parallaxView.setTranslationX(-position * (pageWidth / 2)); //Half the normal speed
        }
    }
}
