/*
 * Binds cursor rows to a list of checkable rows. Each row's checked state is kept in the owning
 * ListView, not in the CheckBox widget. bindView copies that state into the box on every bind. A
 * tap on the box's wrapper layout toggles the ListView state first and then mirrors it back, so a
 * recycled row view never keeps a stale check.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class CheckListAdapter extends SimpleCursorAdapter
{
    ListView listView;

    public CheckListAdapter(int resourceId, Cursor cr, ListView listView)
    {
        super(main.appContext, resourceId, cr, new String[] {"_id", "_id_rec", "parent", "current", "_verse_num", "verse_text"}, new int[] {R.id.label});

        this.listView = listView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        TextView titleView = (TextView) view.findViewById(R.id.s0);
        String parent = "";
        String current = "";
        String s;

        s = cursor.getString(2);
        if(s != null)
            parent = s;

        s = cursor.getString(3);
        if(s != null)
            current = s;

        // Null columns become empty strings, so a row with neither value shows just ", " as its
        // title.
        titleView.setText(current + ", " + parent);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // The position is captured on each bind, so a recycled view's new listener toggles the row
        // it now shows, not the row it showed before.
        final int position = cursor.getPosition();
        boolean checked = listView.isItemChecked(position);
        checkBox.setChecked(checked);

        LinearLayout checkBoxLL = (LinearLayout) view.findViewById(R.id.checkBoxLL);
        checkBoxLL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listView.setItemChecked(position, !listView.isItemChecked(position));
                checkBox.setChecked(listView.isItemChecked(position));
            }
        });
    }
}
