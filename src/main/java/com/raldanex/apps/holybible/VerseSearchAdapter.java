package com.raldanex.apps.holybible;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class VerseSearchAdapter extends ArrayAdapter<BibleDatabase.BookEntry>
{
	private final Context context;
	private BibleDatabase.BookEntry[] items;
	private String query;
	
	public VerseSearchAdapter( Context context, BibleDatabase.BookEntry[] items, String query )
	{
		super( context, R.layout.row_search_popup, new ArrayList<>( Arrays.asList( items ) ) );
		this.context = context;
		this.items = items;
		this.query = query;
	}

	public void setItems( BibleDatabase.BookEntry[] newItems )
	{
		items = newItems;
		clear();
		addAll( newItems );
		notifyDataSetChanged();
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View rowView = inflater.inflate( R.layout.row_search_popup, parent, false );
		String text = "";
		
		// highlight the matched part of the item
		int matchIndex = items[position].name.toLowerCase().indexOf( query.toLowerCase() );
		// Wraps the matched span in bold italics; for "Love one another" and query "one" the
		// result is "Love <b><i>one</i></b> another". A name without the query is shown plain.
		text = ( matchIndex < 0 ) ? items[position].name : items[position].name.substring( 0, matchIndex )
				+ "<b><i>"
				+ items[position].name.substring( matchIndex, matchIndex + query.length() )
				+ "</i></b>"
				+ items[position].name.substring( matchIndex + query.length(), items[position].name.length() );

		TextView name = (TextView) rowView.findViewById( R.id.name );
		name.setText( Html.fromHtml( text ) );
		
		return rowView;
	}
}
