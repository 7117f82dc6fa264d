/*
 * Binds bookmark rows from a cursor into row_menu views, building the label from two text columns
 * and choosing an icon from the record's depth in main.database and from its verse number.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class BookmarkCursorAdapter extends SimpleCursorAdapter 
{
    public BookmarkCursorAdapter(Cursor c) 
    {
    	super(main.appContext, R.layout.row_menu, c,
    			new String[] {"_id", "_id_rec",
    					"parent", "current",
    					"_verse_num"},
    			new int[] {R.id.name} );
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) 
    {
    	TextView nameTextView = (TextView) view.findViewById(R.id.name);
    	ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
        
    	String name;
    	String temp = null;
    	int iconResourceId;
    	
    	// Column #2 is name
    	name  = "";
    	// Columns are read by position: 1 goes to getDepth, 2 and 3 form the name, and 4 is
    	// compared with -1. Values A and B give "A, B", and a null in column 2 gives ", B".
    	temp = cursor.getString(2);
    	if (temp != null) name += cursor.getString(2);
    	temp = cursor.getString(3);
    	if (temp != null) name += ", " + cursor.getString(3);

    	iconResourceId = R.drawable.book_bm;
        
        if (main.database.getDepth(cursor.getLong(1)) >= 3)
        {
        	if (cursor.getInt(4) != -1)  // if verse-based then is verse bookmark
        		iconResourceId = R.drawable.chapter_bm;
        	else // otherwise just chapter
        		iconResourceId = R.drawable.chapter;
        }
        		
    	nameTextView.setText(name);
        iconImageView.setImageResource(iconResourceId);
    }
};
