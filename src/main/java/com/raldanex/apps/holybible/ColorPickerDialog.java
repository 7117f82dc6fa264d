/*
 * The three bars, the preview listener and the OK button all share one hsv array. It is filled
 * from the initial color, rewritten from all three bars on any change, and converted back on OK.
 * Alpha is not kept, since Color.HSVToColor(float[]) always returns a fully opaque color.
 */
package com.raldanex.apps.holybible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

/**
 * Picks a color with hue, saturation and value bars over a preview. The listener gets the opaque
 * color on OK, -1 on Default and null on Cancel.
 */
public class ColorPickerDialog extends AlertDialog {

    /**
     * The parameter is an Integer rather than an int so that null can mean Cancel, apart from -1
     * for Default.
     */
    public interface ColorPickListener {
        void onColorPicked(Integer color);
    }

    /**
     * Index 0 holds the hue in degrees 0..360; indexes 1 and 2 hold saturation and value in 0..1,
     * the form Color.colorToHSV and HSVToColor use.
     */
    private final float[] hsv = new float[3];

    public ColorPickerDialog(Context context, int initialColor, final ColorPickListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
        setView(view);
        final View preview = view.findViewById(R.id.color_preview);
        final SeekBar hue = (SeekBar) view.findViewById(R.id.color_hue);
        final SeekBar saturation = (SeekBar) view.findViewById(R.id.color_saturation);
        final SeekBar value = (SeekBar) view.findViewById(R.id.color_value);

        // Hue runs over 0..360 degrees, saturation and value over 0..100 percent.
        Color.colorToHSV(initialColor, hsv);
        // Example: 0xFF3366CC converts to hue 220, saturation 0.75 and value 0.8, so the bars
        // start at 220, 75 and 80. The listeners are attached only after this, so these calls do
        // not fire them.
        hue.setProgress(Math.round(hsv[0]));
        saturation.setProgress(Math.round(hsv[1] * 100));
        value.setProgress(Math.round(hsv[2] * 100));
        preview.setBackgroundColor(Color.HSVToColor(hsv));

        SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // All three values are read from the bars, not just the moved one, so the array
                // always matches the bars. Whole-number progress means a reopened color can come
                // back slightly shifted.
                hsv[0] = hue.getProgress();
                hsv[1] = saturation.getProgress() / 100f;
                hsv[2] = value.getProgress() / 100f;
                preview.setBackgroundColor(Color.HSVToColor(hsv));
            }

            public void onStartTrackingTouch(SeekBar bar) {}

            public void onStopTrackingTouch(SeekBar bar) {}
        };
        hue.setOnSeekBarChangeListener(change);
        saturation.setOnSeekBarChangeListener(change);
        value.setOnSeekBarChangeListener(change);

        setButton(BUTTON_POSITIVE, context.getString(R.string.app_item_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int color = Color.HSVToColor(hsv);
                // Opaque white is -1, which means "default" to the listener, so it is handed
                // over with blue one step lower (0xFFFFFFFE).
                listener.onColorPicked(color == -1 ? 0xFFFFFFFE : color);
            }
        });
        setButton(BUTTON_NEUTRAL, context.getString(R.string.app_item_default), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorPicked(-1);
            }
        });
        // Leaving with the back key cancels the dialog without calling this listener, so the
        // picker then reports nothing.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.app_item_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorPicked(null);
            }
        });
    }
}
