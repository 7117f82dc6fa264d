package com.raldanex.apps.holybible;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class ImageDatabase
	{
	private DatabaseHelper helper = new DatabaseHelper();
	private SQLiteDatabase database = null;
	private int version = 0;
	private String imageDbName = "img_v2";
	private String dbPath = "";
	
	public void closeDatabase()
		{
		database = helper.closeDatabase(database);
		}
	
	/**
	 * Returns slotCount slots, 0 where no image exists; null if no Bible is selected or the
	 * count is not positive.
	 */
	public int[] getImageIds(int testament, int bookNum, int chapterNum, int slotCount)
		{
		if (!main.currentBible.hasImages)
			return null;
		
		if (slotCount <= 0)
			return null;
		
		int [] imageIds = new int[slotCount];
		
		for (int i=0; i<slotCount; i++)
			imageIds[i] = 0;
		
		openDatabase();
		
		if (database == null)
			return imageIds;

		Cursor cursor = null;
		
		// The book number column depends on the current Bible's tag.
		String bookColumn = "book_" + main.currentBible.tag;

		try
		{
			// The tag is built into a column name, so the images table needs a book_<tag> column
			// for each Bible tag; otherwise the query throws and all slots stay 0.
			cursor = database.rawQuery("SELECT * FROM images WHERE testament=" + testament + " AND " + bookColumn + "=" + bookNum + 
					" AND chapter=" + chapterNum + ";", null);	
			
			if (cursor != null)
				{
				if (cursor.getCount() > 0)
					{
					cursor.moveToFirst();
					
					for (int i=0; i < cursor.getCount(); i++)
						{
						// Rows with slot numbers at or past slotCount are skipped; a slot of
						// 0 gives index -1 and throws.
						if ((cursor.getInt(6)-1) < slotCount)  // column 6 is 1-based
							imageIds[cursor.getInt(6)-1] = cursor.getInt(0);
						cursor.moveToNext();
						}
					}
			
				if (cursor != null)
					{
					cursor.close();
					cursor = null;
					}
				}
		}
		catch (SQLiteException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
				
		return imageIds;
		}
	
	public void prepareDatabase(Context context)
		{
		dbPath = context.getDatabasePath(imageDbName).getParent() + "/";
		// Version 0 means the image database is copied only when missing.
		helper.ensureDatabase(context, imageDbName, dbPath, imageDbName, version);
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
			database = helper.openDatabase(database, dbPath, imageDbName);
		
		if ( database == null )
			return false;
		
		return true;
		}
}
