/*
 * Handles a long press on one palette swatch. It opens a ColorPickerDialog that starts at that
 * slot's current color, and it passes itself to a ColorPickCallback, so the picked color is
 * written back to the same slot and painted onto the same swatch.
 */
package com.raldanex.apps.holybible;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Long press on a palette swatch opens a picker started with the slot color; position indexes
 * AppSettings.colors.
 */
final class ColorLongClickListener implements View.OnLongClickListener {
    private final Context context;

    /**
     * The callback reads this and imageView, so they stay visible in the package and fixed for the
     * listener's life.
     */
    final int position;

    final ImageView imageView;

    ColorLongClickListener(Context context,int position,ImageView imageView) {
        this.context = context;
        this.position = position;
        this.imageView = imageView;
    }

    @Override
    public boolean onLongClick(View v) {
        int color = AppSettings.colors[this.position];
        AlertDialog dialog = new ColorPickerDialog(context, color, new ColorPickCallback(this));
        dialog.setTitle(main.appContext.getResources().getString(R.string.app_item_pick_color));
        dialog.show();
        return true;
    }
}
