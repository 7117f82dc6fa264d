/*
 * Builds rows for a theme picker. Each row shows its label, optionally a rounded thumbnail found
 * through the theme's internal value, a reward badge on some themes, and a checked mark with a
 * tinted background on the row at selectedIndex. findThemeValue maps a shown name to its value by
 * position in two parallel string arrays, and getView turns that value into the drawable name for
 * the thumbnail.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Menu-row adapter for theme selection lists, including lock/checked overlays.
 */
public class ThemeMenuAdapter extends ArrayAdapter<String> {
    private final Context context;
    private String[] labels;
    private int selectedIndex;
    private boolean showIcons;
    int selectedColor;
    int unselectedColor;

    /**
     * Both row colors are resolved once here and reused by every getView call.
     */
    public ThemeMenuAdapter(Context context, String[] labels, ListView listView, int selectedIndex, boolean showIcons) {
        super(context, R.layout.row_menu, labels);
        this.context = context;
        this.labels = labels;
        this.selectedIndex = selectedIndex;
        this.showIcons = showIcons;
        this.selectedColor = context.getResources().getColor(R.color.skyblue25Alfa);
        this.unselectedColor = context.getResources().getColor(R.color.transparent);
    }

    /** Converts a user-facing theme name to the internal theme identifier. */
    String findThemeValue(String name) {
        Boolean hasTheme = false;
        int index;
        Resources res = this.context.getResources();
        String[] values = res.getStringArray(R.array.fThemePrefsValues);
        String[] names = res.getStringArray(R.array.fThemePrefsArray);

        // The loop runs over values.length but reads names at the same index, so both arrays must
        // list themes in the same order; the first match wins, e.g. a name equal to names[2]
        // yields values[2], and no match returns null.
        for (index = 0; index < values.length; index++) {
            if (name.equals(names[index])) {
                hasTheme = true;
                break;
            }
        }

        return hasTheme ? values[index] : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so each row starts from the layout's defaults and no badge or
        // check carries over from another position.
        View row = inflater.inflate(R.layout.row_menu, parent, false);

        TextView label = (TextView) row.findViewById(R.id.name);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        ImageView iconChecked = (ImageView) row.findViewById(R.id.iconChecked);
        LinearLayout iconCheckedLL = (LinearLayout) row.findViewById(R.id.iconCheckedLL);
        label.setText(labels[position]);

        if (showIcons) {
            String themeValue = findThemeValue(labels[position]);
            if (themeValue != null) {
                // The thumbnail is looked up by name as drawable/<value>_x in the app package,
                // then given rounded corners of 50f.
                Bitmap bitmap = BitmapFactory.decodeResource(
                        main.appContext.getResources(),
                        main.appContext.getResources().getIdentifier("drawable/" + themeValue + "_x", null,
                                main.appContext.getPackageName()));
                bitmap = StorageLocator.roundCorners(bitmap, 50f);
                icon.setImageBitmap(bitmap);

                // The reward badge goes on the six linen and wool themes only while ads are
                // enabled and the rewarded background has not been granted.
                if (AdManager.isAdsEnabled() && !main.appState.rewardedBackground) {
                    if (themeValue.equals("linen_01") || themeValue.equals("linen_02") || themeValue.equals("linen_03")
                            || themeValue.equals("wool_01") || themeValue.equals("wool_02") || themeValue.equals("wool_03")) {
                        iconCheckedLL.setVisibility(View.VISIBLE);
                        iconChecked.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.btn_reward_white));
                    }
                }
            }
        } else {
            icon.setVisibility(View.GONE);
        }

        // This runs after the badge step and uses the same iconChecked view, so a selected locked
        // theme shows the checkbox instead of the reward image.
        if (selectedIndex == position) {
            row.setBackground(StorageLocator.createButtonDrawable(0, 0, selectedColor, selectedColor, true, false));
            iconChecked.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.btn_checkbox_checked_true));
            iconCheckedLL.setVisibility(View.VISIBLE);
        } else {
            row.setBackground(StorageLocator.createButtonDrawable(0, 0, unselectedColor, unselectedColor, true, false));
        }

        return row;
    }
}
