/*
 * Adapts an array of VerseInfo items into rows for a navigation spinner. Each row is styled by
 * comparing the item with global state in main. The current record is matched by titleId against
 * appState.recUid and gets a tinted background and the current icon. An item's depth relative to
 * currentMode picks bold text and an icon. The row layout flips to the right-to-left variant when
 * the current Bible is marked rtl.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner adapter listing navigation levels. depth is compared with currentMode as a level, and
 * titleId with recUid as the item identity.
 */
public class MenuSpinnerAdapter extends ArrayAdapter<VerseInfo>
{
    /**
     * getView reads the same array that was handed to the base ArrayAdapter, so both see the same
     * items.
     */
    VerseInfo[] items;
    Context context;
    int highlightColor;
    int transparentColor;

    MenuSpinnerAdapter(Context context, VerseInfo[] items)
    {
        super(context, R.layout.row_menu_spinner, items);
        this.context = context;
        this.items = items;

        // The two colors are resolved once here. The highlight color marks the current record's
        // row, and the transparent color is used for every other row.
        this.highlightColor = context.getResources().getColor(R.color.black10Alfa);
        this.transparentColor = this.context.getResources().getColor(R.color.transparent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v;
        TextView titleText;
        ImageView imageView;
        View dottedLine;

        VerseInfo item = items[position];
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row and ignores convertView. The right-to-left case inflates a
        // second time and uses the rtl layout.
        v = inflater.inflate(R.layout.row_menu_spinner, parent, false);
        if(main.currentBible != null && main.currentBible.rtl)
            v = inflater.inflate(R.layout.row_menu_spinner_rtl, parent, false);

        titleText = (TextView) v.findViewById(R.id.name);
        imageView = (ImageView) v.findViewById(R.id.icon);
        dottedLine = (View) v.findViewById(R.id.dotted);

        // The title text shrinks uniformly from 16 sp down to 8 sp in 1 sp steps to fit long
        // names.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleText, 8, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        // Levels above the current mode are shown in bold; with currentMode 3, items at depth 0, 1
        // and 2 are bold.
        if (item.depth < main.currentMode) {
            titleText.setTypeface(Typeface.create(titleText.getTypeface(), Typeface.BOLD));
        }

        titleText.setText(item.name);
        // The fill and the second color argument both use the highlight color when this item is
        // the current record, and both use the transparent color otherwise.
        v.setBackground(StorageLocator.createButtonDrawable(0, 0, (item.titleId == main.appState.recUid ?  highlightColor : transparentColor), (item.titleId == main.appState.recUid ?  highlightColor : transparentColor),true, false));

        int imgResource = R.drawable.menu_empty;
        // Icon precedence: home when titleId is -1, then the current item, then the icon chosen
        // by level.
        if (item.titleId == -1) {
            imgResource = R.drawable.menu_home;
        } else if (item.titleId == main.appState.recUid) {
            imgResource = R.drawable.menu_current;
        } else {
            // With currentMode 3, a depth-3 item gets the chapter icon, a depth-2 item gets the
            // down arrow plus the dotted line, and depths 0 and 1 get the right arrow. A depth
            // above the mode keeps the empty icon. In any other mode, a same-level item gets the
            // book icon.
            if (item.depth == main.currentMode) {
                if (main.currentMode == 3)
                    imgResource = R.drawable.menu_chapter;
                else
                    imgResource = R.drawable.menu_book;
            } else if (item.depth + 1 == main.currentMode) {
                imgResource = R.drawable.menu_arrow_down;
                dottedLine.setVisibility(View.VISIBLE);
            } else if (item.depth < main.currentMode) {
                imgResource = R.drawable.menu_arrow_right;
            }
        }

        imageView.setImageResource(imgResource);

        return v;
    }
}
