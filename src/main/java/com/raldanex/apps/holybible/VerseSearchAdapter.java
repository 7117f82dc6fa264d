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
	private String query;
	
	public VerseSearchAdapter( Context context, BibleDatabase.BookEntry[] items, String query )
	{
		super( context, R.layout.row_search_popup, new ArrayList<>( Arrays.asList( items ) ) );
		this.context = context;
		this.query = query;
	}

	public void setItems( BibleDatabase.BookEntry[] newItems )
	{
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
		String itemName = getItem( position ).name;
		
		// highlight the matched part of the item
		int matchIndex = itemName.toLowerCase().indexOf( query.toLowerCase() );
		// Wraps the matched span in bold italics; for "Love one another" and query "one" the
		// result is "Love <b><i>one</i></b> another". A name without the query is shown plain.
		text = ( matchIndex < 0 ) ? itemName : itemName.substring( 0, matchIndex )
				+ "<b><i>"
				+ itemName.substring( matchIndex, matchIndex + query.length() )
				+ "</i></b>"
				+ itemName.substring( matchIndex + query.length(), itemName.length() );

		TextView name = (TextView) rowView.findViewById( R.id.name );
		name.setText( Html.fromHtml( text ) );
		
		return rowView;
	}
}
