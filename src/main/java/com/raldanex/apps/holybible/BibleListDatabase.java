/*
 * Keeps the app's list of available Bibles in a SQLite file that is copied out of the app's raw
 * resources and then read into BibleItem arrays. prepareDatabase must run first: it sets dbPath
 * and refreshes the copy when the copy's stored version is below version. loadBooks then opens the
 * file on demand and maps each row to a BibleItem, and findBook picks one entry from such an array
 * by file name. All file and open work goes through DatabaseHelper, whose methods return the
 * handle this class keeps in database.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class BibleListDatabase 
	{
	private DatabaseHelper helper = new DatabaseHelper();
	private SQLiteDatabase database = null;
	/**
	 * DatabaseHelper.ensureDatabase compares this with the version stored in the copied file;
	 * raising it forces a fresh copy from resources.
	 */
	private int version = 3;
	/**
	 * Serves as both the raw resource name and the file name it is copied to.
	 */
	private String dbName = "databases_v2";
	private String dbPath = "";

	/**
	 * Treats fileName as a regular expression matched against the whole file name; returns a new
	 * empty item with bibleId -1 when none matches or items is null.
	 */
	public static BibleItem findBook(BibleItem[] items, String fileName)
		{
		BibleItem item = new BibleItem();
		item.bibleId = -1;

		if (items == null)
			return item;

		for (int i=0; i<items.length; i++)
			{
			if (items[i].fileName.matches(fileName))
				{
				item = items[i];
				break;
				}
			}
		
		return item;
		}

	public void closeDatabase()
		{
		database = helper.closeDatabase(database);
		}

	public BibleItem[] loadBooks()
		{
		BibleItem [] outBooks = null;
		Cursor cursor = null;
		
		// The return value is ignored because it is false both when the handle is already open and
		// when opening fails; only database being null means failure.
		openDatabase();
		
		if (database == null)
			return null;

		try
		{
			cursor = database.rawQuery("SELECT * FROM databases ORDER BY localization, local_order ASC", null);	
		}
		catch (SQLiteException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		
		if (cursor != null)
			{
			// An empty table leaves outBooks null, the same result as a failed open or query.
			if (cursor.getCount() > 0)
				{
				cursor.moveToFirst();
				outBooks = new BibleItem[cursor.getCount()];
				for (int i=0; i < cursor.getCount(); i++)
				    {
					outBooks[i] = new BibleItem();
					outBooks[i].bibleId = cursor.getLong(0);
					outBooks[i].title = cursor.getString(1);
					outBooks[i].shortName = cursor.getString(2);
					outBooks[i].language = cursor.getString(3);
					outBooks[i].fileName = cursor.getString(5);
					outBooks[i].rowCount = cursor.getInt(6);
					outBooks[i].rootId = cursor.getInt(7);
					outBooks[i].description = cursor.getString(8);
					outBooks[i].copyright = cursor.getString(9);
					if (cursor.getLong(10) == 1) // 1 if downloaded
						outBooks[i].downloaded = true;
					if (cursor.getLong(11) == 1) // 1 if it has verse images
						outBooks[i].hasImages = true;
					outBooks[i].tag = cursor.getString(12);
					if (cursor.getLong(13) == 1) // 1 if right to left
						outBooks[i].rtl = true;
					outBooks[i].chunkCount = cursor.getInt(14);

					cursor.moveToNext();
				}
		    }
		
			cursor.close();
			cursor = null;
			}
		
		return outBooks;
		}
	
	public void prepareDatabase(Context context)
		{
		dbPath = context.getDatabasePath(dbName).getParent() + "/";
		helper.ensureDatabase(context, dbName, dbPath, dbName, version);
		return;
		}
	
	public boolean isDatabaseOpen()
		{
		return helper.isDatabaseOpen(database);
		}

	public boolean openDatabase()
		{
		if (isDatabaseOpen())
			return false;  // already open
		else
			database = helper.openDatabase(database, dbPath, dbName);
		
		if ( database == null )
			return false;
		
		return true;
		}
	}
