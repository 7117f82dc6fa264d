/*
 * Binds note rows from a cursor whose columns follow the order given to the constructor, taking
 * the note text from column 4 and building the title as current, then parent. Each row's checkbox
 * mirrors the ListView's checked state at that row's position, and a tap on the surrounding layout
 * toggles that state and syncs the box.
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

public class NoteCursorAdapter extends SimpleCursorAdapter {
	
	ListView listView;
	
	public NoteCursorAdapter(int layout, Cursor c, ListView listView) {
		super(main.appContext, layout, c, new String[] { "_id", "parent", "current", "_verse_num", "note_text", "verse_text" }, new int[] { R.id.label } );
		this.listView = listView;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {		
		
		TextView titleView = (TextView) view.findViewById(R.id.s0);
		TextView note = (TextView) view.findViewById(R.id.text);
		
		note.setText(cursor.getString(4));
		
		String parent = cursor.getString(1);
		// Null parent or current become empty strings, so a null current with parent P gives ",
		// P".
		if (parent == null) { parent = ""; }
		
		String current = cursor.getString(2);
		if (current == null) { current = ""; }
		
		titleView.setText(current + ", " + parent);
		
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		// The position is captured on each bind; because views are reused, the listener is
		// replaced every time so it refers to the row now shown.
		final int position = cursor.getPosition();
		checkBox.setChecked(listView.isItemChecked(position));
		
		LinearLayout checkBoxLL = (LinearLayout) view.findViewById(R.id.checkBoxLL);
		checkBoxLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The ListView holds the checked state, and the checkbox is read back from it
				// after toggling so both stay in step.
				listView.setItemChecked(position, !listView.isItemChecked(position));
				
				checkBox.setChecked( listView.isItemChecked(position) );
			}
		});
	}
}
