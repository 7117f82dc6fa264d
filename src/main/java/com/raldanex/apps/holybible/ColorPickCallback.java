package com.raldanex.apps.holybible;

/**
 * Writes the picked color into the palette slot of its listener and repaints the swatch.
 */
class ColorPickCallback implements ColorPickerDialog.ColorPickListener {
    private final ColorLongClickListener listener;

    ColorPickCallback(ColorLongClickListener colorLongClickListener) {
        listener = colorLongClickListener;
    }

    @Override
    public void onColorPicked(Integer pickedColor) {
        // Null means no color was picked and nothing changes; -1 restores the slot default.
        if (pickedColor != null) {
            if (pickedColor == -1) {
                Settings.highlightColors[listener.position] = Settings.defaultColors[listener.position];
            } else {
                Settings.highlightColors[listener.position] = pickedColor;
            }
            listener.imageView.setBackgroundColor(Settings.highlightColors[listener.position]);
        }
    }
}
