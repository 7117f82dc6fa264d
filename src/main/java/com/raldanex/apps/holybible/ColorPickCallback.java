/*
 * Takes the picker's result and writes it into the AppSettings.colors slot of the listener it was
 * built with, then repaints that listener's swatch; a null result leaves everything unchanged.
 */
package com.raldanex.apps.holybible;

class ColorPickCallback implements ColorPickerDialog.ColorPickListener {
    private final ColorLongClickListener listener;

    ColorPickCallback(ColorLongClickListener colorLongClickListener) {
        listener = colorLongClickListener;
    }

    @Override
    public void onColorPicked(Integer pickedColor) {
        if (pickedColor != null) {
            if (pickedColor == -1) {
                AppSettings.colors[listener.position] = AppSettings.defaultColors[listener.position];
            } else {
                AppSettings.colors[listener.position] = pickedColor;
            }
            listener.imageView.setBackgroundColor(AppSettings.colors[listener.position]);
        }
    }
}
