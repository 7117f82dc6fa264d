/*
 * A gradient drawable that remembers the last color passed to setColor, so callers can read it
 * back with getColorValue; that value is 0 until setColor is called.
 */
package com.raldanex.apps.holybible;

import android.graphics.drawable.GradientDrawable;

public class ColoredGradientDrawable extends GradientDrawable
{
    private int color;

    public ColoredGradientDrawable()
    {
        super();
    }

    public int getColorValue()
    {
        return color;
    }

    @Override
    public void setColor(int color)
    {
        super.setColor(color);
        this.color = color;
    }
}
