/*
 * Drives an app widget that shows a random verse from the Bible database file named by
 * StorageLocator.readNameStamp(). onUpdate fills every instance of the widget, and onReceive
 * handles the refresh, copy and share broadcasts that setClickIntents binds to the widget's
 * buttons. The verse travels between these as intent extras, so a copy reuses the verse on screen
 * instead of querying again. Each refresh or update opens the file with openDatabase and draws one
 * row with getRandomVerse, which closes the connection itself. The HTML result is then split at
 * its last "<b>" into verse text and a bold label.
 */
package com.raldanex.apps.holybible;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.Random;

public class VerseOfDayWidget extends AppWidgetProvider
{
	/**
	 * Carries one verse between the database, the widget views and the click intents; verseText is
	 * HTML (the verse followed by a bold, underlined label) or an error message, while the id and
	 * number travel in intents as decimal strings and are parsed back in onReceive.
	 */
	static class VerseData
	{
		String verseText;
		String bibleName;
		long verseId;
		long verseNumber;
		
		public VerseData()
		{
			// Empty strings let callers run length() and lastIndexOf() before any lookup has
			// filled the fields.
			verseText	= "";
			bibleName	= "";
		}
	}
	
	
	// get random verse
	static VerseData getRandomVerse( SQLiteDatabase db, String biblename )
	{
		// Picks a b_texts row at random, then follows b_titles twice: the row whose _id equals the
		// verse id gives a parent_id, and the row with that _id gives the title name. When a query
		// finds no rows the ids stay -1 and the title stays empty. The db is closed before
		// returning, so a caller needs a new connection for another verse.
		VerseData verseData = new VerseData();
		Cursor crs = null;
		
		verseData.bibleName = new String(biblename);
		
		// A null db yields only the Bible name, with empty text and a verse id and number of 0,
		// which callers then show as their error text.
		if ( db == null )
		{
			return verseData;
		}
		
		long verseId = -1;
		String text = null;
		
		crs = db.rawQuery( "SELECT _id,text FROM b_texts", null );
		if ( crs != null )
		{
			if ( crs.getCount() > 0 )
			{
				Random random = new Random();
				// nextInt(count) gives 0..count-1, so moving that far from the first row lands on
				// an existing row; with 10 rows, offset 9 reaches the last one.
				int randomOffset = random.nextInt( crs.getCount() );
				
				crs.moveToFirst();
				crs.move( randomOffset );
				verseId = crs.getLong(0);
				text = crs.getString(1);
				
				verseData.verseId = verseId;
			}
			
			crs.close();
			crs = null;
		}
		
		long titleId = -1;
		crs = db.rawQuery( "SELECT parent_id FROM b_titles WHERE _id="+Long.toString(verseId), null );
		if ( crs != null )
		{
			if ( crs.getCount() > 0 )
			{
				crs.moveToFirst();
				titleId = crs.getLong(0);
			}
			
			crs.close();
			crs = null;
		}
		
		String title = "";
		crs = db.rawQuery( "SELECT name FROM b_titles WHERE _id="+Long.toString(titleId), null );
		if ( crs != null )
		{
			if ( crs.getCount() > 0 )
			{
				crs.moveToFirst();
				title = crs.getString(0);
			}
			crs.close();
			crs = null;
		}
		
		// The result must carry the "!!!start!!!" marker whenever its text is non-null, because
		// substring(indexOf(...)) below throws on -1. With no verse text there is nothing to look up.
		StorageLocator.VerseEntry verseEntry = ( text == null ) ? new StorageLocator.VerseEntry() : StorageLocator.findVerse( text, -1, true, true );
		
		verseData.verseText   = verseEntry.text;
		verseData.verseNumber = verseEntry.number;
		
		if ( verseData.verseText != null )
		{
			// For a verse text "A!!!start!!!B" and title T the result is "A <b><u>T  B</u></b>":
			// the part from the marker on becomes the label, with the marker turned into a space,
			// and the part before it stays as the verse.
			text = " <b><u>" + title
					+ " " + verseData.verseText.substring( verseData.verseText.indexOf( "!!!start!!!" ),
						verseData.verseText.length() ).replaceAll( "!!!start!!!", " " )
					+ "</u></b>";
			verseData.verseText = 
					verseData.verseText.substring( 0, verseData.verseText.indexOf( "!!!start!!!" ) )
					+ text;
		}
		else
		{
			// This literal has no "<b>", so callers find no label and show their own error string.
			verseData.verseText = "Error occured";
		}

		if ( db != null )
		{
			if ( db.isOpen() )
			{
				db.close();
				db = null;
			}
		}
		
		return verseData;
	}
	
	// get database
	public SQLiteDatabase openDatabase( Context context, String biblename )
	{
		// The external path is tried first and the app's own databases directory second; the
		// directory and the name are joined by plain concatenation, so the directory string has to
		// end with a separator.
		String pathToSaveBible = DatabasePaths.getExternalPath( context.getApplicationContext() );
		String pathToOldBible   = "/data/data/" + AppConstants.packageName + "/databases/";
		SQLiteDatabase db = null;
		
		if ( biblename == null )
		{
			return null;
		}
		
		if ( biblename.equals( "" ) )
		{
			return null;
		}
		
		File file = new File( pathToSaveBible, biblename );
		if ( !file.exists() )
		{
			pathToSaveBible = null;
		}
		
		if ( pathToSaveBible == null )
		{
			file = new File(pathToOldBible, biblename);
			if ( file.exists() )
			{
				pathToSaveBible = pathToOldBible;
			}
		}
		
		if ( pathToSaveBible != null )
		{
			try
			{
				// An open failure is swallowed and null is returned, which callers treat like a
				// missing file by showing the widget error text.
				db = SQLiteDatabase.openDatabase( pathToSaveBible + biblename, null, SQLiteDatabase.OPEN_READWRITE );
			}
			catch (SQLiteException e)
			{
			}
		}
		
		return db;
	}
	
	void setClickIntents( Context context, RemoteViews view, int appWidgetId, VerseData verse )
	{
		// Binds four click targets, all with appWidgetId as request code and FLAG_CANCEL_CURRENT,
		// so each widget instance keeps its own pending intents and a rebind replaces the earlier
		// extras. Refresh and copy are broadcasts back to this provider, told apart by their
		// action. Share opens a chooser, and tapping the widget body opens main with the verse.
		int sdkVersion = Build.VERSION.SDK_INT;
		
		// refresh
		Intent intent = new Intent( context, VerseOfDayWidget.class );
		intent.setAction( AppConstants.refreshAction );
		intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
		intent.putExtra( "RANDOM_VERSE_BIBLE", verse.bibleName );
		intent.putExtra( "RANDOM_VERSE_ID", new Long( verse.verseId ).toString() );
		intent.putExtra( "RANDOM_VERSE_VERSE", verse.verseText );
		intent.putExtra( "RANDOM_VERSE_VERSE_NUM", new Long( verse.verseNumber ).toString() );
		PendingIntent pendingIntent = PendingIntent.getBroadcast( context, appWidgetId , intent, PendingIntent.FLAG_CANCEL_CURRENT );
		view.setOnClickPendingIntent( R.id.idw_refresh, pendingIntent );
		
		// copy
		intent = new Intent( context, VerseOfDayWidget.class );
		intent.setAction( AppConstants.copyAction );
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("RANDOM_VERSE_VERSE", verse.verseText);
		pendingIntent = PendingIntent.getBroadcast(context, appWidgetId , intent, PendingIntent.FLAG_CANCEL_CURRENT);
		view.setOnClickPendingIntent( R.id.idw_copy, pendingIntent );
		
		// share
		intent = new Intent( Intent.ACTION_SEND );
		intent.setAction( AppConstants.shareAction );
		intent.setAction( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.putExtra(Intent.EXTRA_TEXT, 
			StorageLocator.stripMarkup( verse.verseText, true, true )
			+ context.getString( R.string.app_message_widget_share_part )
			+ " " + context.getString( R.string.app_name )
			+ " by Example Studio Ltd., https://play.google.com/store/apps/details?id=com.example.studio.bible" );
		
		// The HTML copy of the text is added only above API 16; older devices get just the plain
		// text with the markup stripped.
		if ( sdkVersion > Build.VERSION_CODES.JELLY_BEAN ) /* Jelly Bean */
		{
			intent.putExtra( Intent.EXTRA_HTML_TEXT, verse.verseText + "<small>"
				+ context.getString( R.string.app_message_widget_share_part )
				+ " " + context.getString( R.string.app_name )
				+ ", https://play.google.com/store/apps/details?id=com.example.studio.bible</small>" );
		}
		pendingIntent = PendingIntent.getActivity( context, appWidgetId,
			Intent.createChooser( intent, context.getString( R.string.app_item_share ) ), PendingIntent.FLAG_CANCEL_CURRENT );
		view.setOnClickPendingIntent( R.id.idw_share, pendingIntent );

		// all widget
		intent = new Intent( context, main.class );
		intent.putExtra( "RANDOM_VERSE_BIBLE", verse.bibleName );
		intent.putExtra( "RANDOM_VERSE_ID", new Long( verse.verseId ).toString() );
		intent.putExtra( "RANDOM_VERSE_VERSE", verse.verseText );
		intent.putExtra( "RANDOM_VERSE_VERSE_NUM", new Long( verse.verseNumber ).toString() );
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
		pendingIntent = PendingIntent.getActivity( context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT );
		view.setOnClickPendingIntent( R.id.widget_all, pendingIntent );
	}

	// copy to clipboard
	@SuppressLint("NewApi")
	public void copyToClipboard( Context context, String text )
	{
		// For old devices
		if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
		{
			ClipboardManager clipboard = ( ClipboardManager ) context
			.getSystemService( Context.CLIPBOARD_SERVICE );
			                                                  
			// Set the text
			clipboard.setText( text );                         
		}
		// For Honeycomb and beyond
		else
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
			.getSystemService( Context.CLIPBOARD_SERVICE );
			// The ClipData label only describes the clip; the copied content is the text as passed
			// in, which the caller has already stripped of markup.
			ClipData clip = ClipData.newPlainText( "simple text", text );
			clipboard.setPrimaryClip( clip );
		}
	}
	
	@Override
	public void onDisabled( Context context )
	{
		super.onDisabled( context );
	}


	@Override
	public void onEnabled( Context context )
	{
		super.onEnabled( context );
	}
	

	@Override
	public void onReceive( Context context, Intent intent )
	{
		// super.onReceive dispatches the standard widget broadcasts, such as updates, to onUpdate.
		// Those carry no EXTRA_APPWIDGET_ID read here, so the id stays invalid and the method
		// returns at the check below.
		super.onReceive( context, intent );

		int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		VerseData verse = new VerseData();
		if( intent == null )
		{
			return;
		}
		if (intent.getAction() == null )
		{
			return;
		}

		// Extras are read only for the three own actions. A missing id or number string leaves
		// that field at 0, and a missing verse extra leaves the text null.
		if ( intent.getAction().equals( AppConstants.refreshAction ) ||
			 intent.getAction().equals( AppConstants.copyAction    ) ||
			 intent.getAction().equals( AppConstants.shareAction   )    )
		{
			Bundle bundle = intent.getExtras();
			if ( bundle != null )
			{
				appWidgetId = bundle.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				
				verse.verseText  = bundle.getString( "RANDOM_VERSE_VERSE" );
				verse.bibleName  = bundle.getString( "RANDOM_VERSE_BIBLE" );
				
				if ( bundle.getString( "RANDOM_VERSE_ID" ) != null )
				{
					verse.verseId = new Long( bundle.getString( "RANDOM_VERSE_ID" ) );
				}
				
				if ( bundle.getString( "RANDOM_VERSE_VERSE_NUM" ) != null )
				{
					verse.verseNumber = new Long( bundle.getString( "RANDOM_VERSE_VERSE_NUM" ) );
				}
			}
		}

		if ( appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID )
		{
			return;
		}
		
		// A null name skips opening the database, which leads to the error text below.
		String biblename = StorageLocator.readNameStamp();
		
		RemoteViews view = new RemoteViews( AppConstants.packageName, R.layout.widget );
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
		SQLiteDatabase db = null;

		/* refresh action - load a new random verse */
		if ( AppConstants.refreshAction.equals(intent.getAction()) )
		{
			if ( biblename != null )
			{
				db = openDatabase( context, biblename );
			}
			boolean db_opened = true;
			
			if ( db == null )
			{
				verse.verseText = context.getString(R.string.app_message_widget_error);
				db_opened = false;
			}
			else
			{
				db_opened = db.isOpen();
				if ( !db_opened )
				{
					verse.verseText = context.getString(R.string.app_message_widget_error);
				}
				else
				{
					verse = getRandomVerse( db, biblename );
				}
			}
			
			if ( db != null && db.isOpen() )
			{
				db.close();
				db = null;
			}

			// The length counted includes the label markup, so more than 300 characters of HTML
			// switch the text to 14 instead of 16; onUpdate uses 280 as its threshold.
			view.setFloat(R.id.text, "setTextSize",
				( verse.verseText.length() > 300 ) ? 14.0f : 16.0f );
			
			int labelStart = verse.verseText.lastIndexOf( "<b>" );
			String text, title;
			
			text = context.getString(R.string.app_message_widget_error);
			// labelStart-1 drops the space that precedes " <b><u>"; without that label (getRandomVerse's
			// own error text) the error message stays.
			if ( db_opened && labelStart > 0 )
			{
				title  = verse.verseText.substring( labelStart );
				text   = verse.verseText.substring( 0, labelStart-1 );
			}
			else
			{
				title = "";
			}
			
			// Html.fromHtml turns the label's <b><u> markup into bold, underlined spans on the
			// label view.
			view.setTextViewText( R.id.text, Html.fromHtml( text ) );
			view.setTextViewText( R.id.label, Html.fromHtml( title ) );
			setClickIntents( context, view, appWidgetId, verse );
			appWidgetManager.updateAppWidget( appWidgetId, view );
		}
		
		/* copy action - copy used verse */
		if ( AppConstants.copyAction.equals( intent.getAction() ) )
		{
			// The text comes from the copy intent's extra, so it is the verse as it was when the
			// click intents were last bound, not a new query.
			copyToClipboard( context, 
					StorageLocator.stripMarkup( verse.verseText, true, true ) );

			Toast.makeText(context,
					context.getString(R.string.app_message_widget_verse_copy),
					Toast.LENGTH_SHORT).show();
			
			// Only the click intents are sent again, as a partial update, so the shown verse stays.
			setClickIntents( context, view, appWidgetId, verse );
			appWidgetManager.partiallyUpdateAppWidget( appWidgetId, view );
		}
		
		/* share action - rebind click intents */
		if ( AppConstants.shareAction.equals(intent.getAction()) )
		{
			// Rebinds the click intents with the verse from this intent's extras and sends a full
			// update for this one widget.
			setClickIntents( context, view, appWidgetId, verse );
			appWidgetManager.updateAppWidget( appWidgetId, view );
		}
	}


	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
	{
		super.onUpdate( context, appWidgetManager, appWidgetIds );
		
		// Refreshes every instance returned by getAppWidgetIds, not only the ids passed in, and
		// gives each one its own random verse. One RemoteViews is reused: each pass sets text,
		// label and intents before updateAppWidget sends it.
		VerseData verse = new VerseData();
		
		RemoteViews view = new RemoteViews( AppConstants.packageName, R.layout.widget );
		ComponentName comp = new ComponentName( context, VerseOfDayWidget.class );
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds( comp );

		String biblename = StorageLocator.readNameStamp();
		SQLiteDatabase db = null;
		if ( biblename != null )
		{
			db = openDatabase( context, biblename );
		}
		
		boolean db_opened = false;
		for ( int id : allWidgetIds )
		{
			if ( biblename != null && ( db == null || !db.isOpen() ) ) db = openDatabase( context, biblename );
			verse.verseText = context.getString( R.string.app_message_widget_error );
			if ( db != null )
			{
				// getRandomVerse closes db, so it is reopened above for each widget.
				db_opened = db.isOpen();
				if ( db_opened )
				{
					verse = getRandomVerse( db, biblename );
				}
			}

			view.setFloat( R.id.text, "setTextSize", ( verse.verseText.length() > 280 ) ? 14.0f : 16.0f );
			
			int labelStart = verse.verseText.lastIndexOf( "<b>" );
			String text, title;
			
			text = context.getString(R.string.app_message_widget_error);
			if ( db_opened && labelStart > 0 )
			{
				title  = verse.verseText.substring( labelStart );
				text   = verse.verseText.substring( 0, labelStart-1 );
			}
			else
			{
				title = "";
			}
			
			view.setTextViewText( R.id.text, Html.fromHtml( text ) );
			view.setTextViewText( R.id.label, Html.fromHtml( title ) );
			setClickIntents( context, view, id, verse );
			appWidgetManager.updateAppWidget( id, view );
		}
		
		// Closes a connection the loop left open; for example, with no widget ids the one opened
		// above is never passed to getRandomVerse and is closed here.
		if ( db != null && db.isOpen() )
		{
			db.close();
			db = null;
		}
	}
}
