/*
 * Renders the rows of a font picker from an array of font entries, where an entry starting with
 * "Header!" is a section header and any file extension is cut off before display. The row at
 * selectedIndex gets a tinted background and a checked icon, while seven named fonts take their
 * icon and tint from the ads and font-reward state in main.appState. Each getView call inflates a
 * new row.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class FontMenuAdapter extends ArrayAdapter<String>
{
    private final Context context;
    private String[] items;
    /**
     * Position of the chosen font, compared with each row's position; it is set once, at
     * construction.
     */
    private int selectedIndex;
    int selectedColor;
    int availableColor;
    int transparentColor;

    public FontMenuAdapter(Context c, String[] items, ListView lv, int selectedIndex, boolean reward)
    {
        super(c, R.layout.row_menu, items);
        this.context = c;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.selectedColor = context.getResources().getColor(R.color.skyblue25Alfa);
        this.availableColor = context.getResources().getColor(R.color.black3Alfa);
        transparentColor = context.getResources().getColor(R.color.transparent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.row_font_menu, parent, false);

        TextView name = (TextView) rowView.findViewById(R.id.name);
        LinearLayout icon_container = (LinearLayout) rowView.findViewById(R.id.icon_container);
        ImageView icon = (ImageView) rowView.findViewById(R.id.icon);

        boolean isHeader = false;

        String item = items[position];

        // The font is applied from the raw entry, before the header prefix and extension are
        // removed.
        StorageLocator.applySystemFont(name, item, false);

        if(item.indexOf("Header!") == 0) {
            isHeader = true;
            // Each occurrence of the prefix is removed, not only the leading one.
            item = item.replaceAll("Header!", "");
        }

        // Cuts at the first dot, so "Ubuntu.ttf" is shown and matched as "Ubuntu".
        if(item.indexOf(".") != -1)
            item = item.substring(0, item.indexOf("."));

        name.setText(item);

        boolean hasIcon = true;

        // For these seven names the icon depends only on ads and the font reward, not on
        // selection, so a selected one of them shows no check icon once ads are off or the reward
        // is claimed.
        if(item.equals("Caveat")
                || item.equals("Exo2")
                || item.equals("Manrope")
                || item.equals("Merriweather")
                || item.equals("Muli")
                || item.equals("OldStandardTT")
                || item.equals("Ubuntu"))
        {
            // The icon is shown while ads are on and the font reward is not claimed.
            if(AdManager.isAdsEnabled() && !main.appState.rewardedFont)
                hasIcon = true;
            else hasIcon = false;
        }
        else{
            // Other fonts show the icon only on the selected row.
            if(selectedIndex != position) hasIcon = false;
        }

        icon_container.setVisibility((hasIcon) ? View.VISIBLE : View.GONE);

        // Headers skip the selection styling and use fixed header colors, even at selectedIndex.
        if(!isHeader)
        {
            if(selectedIndex == position)
            {
                int color = selectedColor;

                rowView.setBackground(StorageLocator.createButtonDrawable(0, 0, color, color, true, false));

                // The checked icon is set only on the selected row; whether it shows depends on
                // the icon container visibility set above.
                icon.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.btn_checkbox_checked_true));
            }
            else
            {
                int color = transparentColor;

                if(item.equals("Caveat")
                        || item.equals("Exo2")
                        || item.equals("Manrope")
                        || item.equals("Merriweather")
                        || item.equals("Muli")
                        || item.equals("OldStandardTT")
                        || item.equals("Ubuntu"))
                {
                    // The named fonts are tinted only while the font reward is not claimed;
                    // after it they stay transparent.
                    if(!main.appState.rewardedFont)
                        color = availableColor;
                    else color = transparentColor;
                }

                rowView.setBackground(StorageLocator.createButtonDrawable(0, 0, color, color, true, false));
            }
        }
        else
        {
            name.setTextColor(main.appContext.getResources().getColor(R.color.black_color));
            rowView.setBackgroundColor(main.appContext.getResources().getColor(R.color.ab_light_color));
        }

        return rowView;
    }
}
