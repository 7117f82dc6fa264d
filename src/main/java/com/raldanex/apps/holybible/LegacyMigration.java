/*
 * Moves user data from a version 1 label database into the version 2 label file. Bookmarks, notes
 * and coloured marks are read row by row, each row's Bible name is resolved to a bibleId through
 * main.bibleItems, and the record's parent id is looked up in that Bible's own database before the
 * row is inserted. migrateFromLegacy drives the flow: it opens both databases, runs the three copy
 * methods, and can back up and delete the old file. isLegacyBackup separately checks that a file
 * has the v1 table layout. The copy methods need main.bibleItems already loaded, since rows whose
 * Bible is not found there are skipped.
 */
package com.raldanex.apps.holybible;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LegacyMigration
{
	/**
	 * Default v1 file name under databasePath, used when migrateFromLegacy gets a null path.
	 */
	private static String labelFileName = "label";
	/**
	 * Name of the v2 label file under databasePath; it must already exist, because migration only
	 * fills it.
	 */
	private static String labelFileNameV2 = "label_v2";

	
	/**
	 * Copies the given v1 label file into userDataPath under the given name, replacing any earlier
	 * copy; returns false when nothing was copied (a null name, a missing file or an I/O failure).
	 */
	private static boolean copyLabelFile(String labelV1File, String v1BackupFileName)
	{
		
		if (v1BackupFileName == null)
			return false;
		
		String labelV1Backup = AppConstants.userDataPath + "/" + v1BackupFileName;

		File v1BackupFile = new File(labelV1Backup);

		// The earlier copy is deleted and an empty file is created before the source is checked,
		// so a missing source leaves an empty file behind and returns false.
		if (v1BackupFile.exists())
		{
			try 
			{
				v1BackupFile.delete();
			} 
			catch (Exception e) 
			{
			}
		}
		
		try 
		{
			v1BackupFile.createNewFile();
		} 
		catch (IOException e) 
		{
		}
			
		File fileV1 = new File(labelV1File);
		
		BufferedOutputStream out;
		
		if (fileV1.exists())
		{
			try
			{
				out = new BufferedOutputStream(new FileOutputStream(v1BackupFile));
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileV1));
				
				// Each pass reads what the stream reports as available and writes exactly the
				// number of bytes read, until nothing is left.
				while (in.available() > 0)
				{
					byte [] bytes = new byte[in.available()];
					out.write(bytes, 0, in.read(bytes));
				}
				
				in.close();
				out.close();
				return true;
			}
			catch(IOException e)
			{
			}
		}
		return false;
	}	
	
	/**
	 * True only when the file exists under backupPath, opens read-only, and has bookmark, note
	 * and mark tables with the v1 column sets.
	 */
	public static boolean isLegacyBackup(String v1BackupFileName)
	{
		boolean isV1Backup = false;
		
		String labelV1Backup = AppConstants.backupPath + "/" + v1BackupFileName;
		
		File v1File = new File(labelV1Backup);
	
		if (v1File.exists())
		{
			SQLiteDatabase db = null;
			
			try 
			    {
			    // Opened read-only so the check cannot change the file; an open failure leaves db
			    // null and the result false.
			    db = SQLiteDatabase.openDatabase(labelV1Backup, null, SQLiteDatabase.OPEN_READONLY);
			    } 
				catch (SQLiteException e) 
			    {
			    }
			
			if ((db != null) && db.isOpen())
			{
				// Each query names every v1 column, so a missing table or column throws and makes
				// queryFails true; all three queries must succeed.
				if ( ! queryFails(db, "SELECT _id, _name_bible, _id_rec, _num, parent, current, text, time FROM 'bookmark'") &&
				     ! queryFails(db, "SELECT _id, _name_bible, _id_rec, _num, parent, current, text, time, as_description FROM 'note'") &&
				     ! queryFails(db, "SELECT _id, _name_bible, _id_rec, _num, parent, current, text, time, color FROM 'mark'") )
					{
					isV1Backup = true;
					}
			}
			
			if (db != null)
				db.close();

		}
		
		return isV1Backup;
	}
	
	public static void migrateFromLegacy(String oldBookmarkPathFileName, boolean deleteOldBookmarkFileAfterMigration, boolean makeBackupCopy)
	{
		if (oldBookmarkPathFileName == null)
			oldBookmarkPathFileName = AppConstants.databasePath + "/" + labelFileName;
		
		File labelFileV1 = new File(oldBookmarkPathFileName);
		File labelFileV2 = new File(AppConstants.databasePath, labelFileNameV2);
		
		// Unless both the v2 target and the v1 source exist, nothing is copied, backed up or
		// deleted.
		if ( ! labelFileV2.exists() )
			return;
			
		if ( ! labelFileV1.exists() )
			return;
		
		SQLiteDatabase oldDatabase=null, newDatabase=null;
		boolean canDelete = false;
		
		try 
		    {
		    oldDatabase = SQLiteDatabase.openDatabase(oldBookmarkPathFileName, null, SQLiteDatabase.OPEN_READWRITE);
		    } 
			catch (SQLiteException e) 
		    {
		    }
		
		try 
	    {
	    newDatabase = SQLiteDatabase.openDatabase(AppConstants.databasePath + labelFileNameV2, null, SQLiteDatabase.OPEN_READWRITE);
	    } 
		catch (SQLiteException e) 
	    {
	    }
	
		// The three copies run only when both databases opened; whichever opened is closed, and
		// without the copies the old file is not deleted below.
		if ((oldDatabase != null) && oldDatabase.isOpen() && (newDatabase != null) && newDatabase.isOpen())
		{
				
			// Bookmarks, notes and marks are copied in turn, each row in its own transaction, so a
			// failure in one table does not undo the others.
			copyBookmarks(oldDatabase, newDatabase);
			copyNotes(oldDatabase, newDatabase);
			copyMarks(oldDatabase, newDatabase);
			// Set only here, after all three copies ran; rows that fail or are skipped inside them
			// do not clear it.
			canDelete = true;
		}
		
		if (oldDatabase != null)
			oldDatabase.close();
		if (newDatabase != null)
			newDatabase.close();

		
		if (makeBackupCopy)
		{
			// The backup is made from oldBookmarkPathFileName after the copies, so it holds the
			// file as it stood post-migration; if it fails the old file is kept.
			canDelete = copyLabelFile(oldBookmarkPathFileName, "v1_backupfile.bk1") && canDelete;
		}
			
		// Deletion needs both the caller's flag and canDelete, which is false if either database
		// failed to open or a requested backup failed.
		if (deleteOldBookmarkFileAfterMigration && canDelete)
		{
			try 
			{
				labelFileV1.delete();
			} 
			catch (Exception e) 
			{
			}
		}
	}
	
	/** Converts and copies over old bookmark database to new */
	private static void copyBookmarks(SQLiteDatabase oldDatabase, SQLiteDatabase newDatabase)
	{
		// Copy old bookmarks to new database
		Cursor cursor = null;
		SQLiteDatabase currentBibleDatabase = null;
		// Cache for the Bible of the previous row: a new Bible name triggers a fresh lookup and
		// reopen, while following rows of the same Bible reuse lastBibleId and
		// currentBibleDatabase.
		String lastBibleName = "";
		long lastBibleId = -1;
    	ContentValues values = null;
		BookmarkRow row = null;
		
		try
		{
			// A failed query leaves cursor null, and the method then copies nothing.
			cursor = oldDatabase.rawQuery("SELECT * FROM 'bookmark' ORDER BY '_name_bible'", null);	
		}
		catch (SQLiteException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				for (int i=0; i < cursor.getCount(); i++)
				{
					row = new BookmarkRow();

					row.bibleName = cursor.getString(1);		// _name_bible
					row.recId = cursor.getLong(2);				// _id_rec
					// v1 counts verses from 1 and v2 from 0, so _num 5 becomes _verse_num 4.
					row.verseNum = cursor.getLong(3) - 1;		// _num
					row.parent = cursor.getString(4);			// parent  (text)
					row.current = cursor.getString(5);			// current (text)
					row.text = cursor.getString(6);				// text
					row.time = cursor.getLong(7);				// time
					
					// When the Bible name changes, the previous Bible database is closed before
					// the new one is located.
					if ( ! row.bibleName.equals(lastBibleName) )
					{
						// An unknown Bible gives bibleId -1, which causes every row of that Bible
						// to be skipped below.
						BibleItem bibleItem = BibleListDatabase.findBook(main.bibleItems, row.bibleName);
						lastBibleName = row.bibleName;
						lastBibleId = bibleItem.bibleId;

						if ( currentBibleDatabase != null )
							if (currentBibleDatabase.isOpen())
							{
								currentBibleDatabase.close();
								currentBibleDatabase = null;
							}
						
						// 1 selects userDataPath and 2 selects databasePath; any other result
						// leaves dbPath null, so no Bible database is opened and parentId comes
						// back as -1.
						int dbLocation = StorageLocator.findFileLocation(AppConstants.userDataPath, AppConstants.databasePath, lastBibleName);
						String dbPath = null;
						if (dbLocation == 1)
							dbPath = AppConstants.userDataPath;
						else if (dbLocation == 2)
							dbPath = AppConstants.databasePath;
						
						if (dbPath != null)
						{
							File file = new File(dbPath + lastBibleName);
							
							if (file.exists())
							{
								currentBibleDatabase = null;
								
								try 
								    {
									// Opened read-only just to read parent ids; a failure leaves
									// it null, which gives parentId -1.
									currentBibleDatabase = SQLiteDatabase.openDatabase(dbPath + lastBibleName, null, SQLiteDatabase.OPEN_READONLY);
								    } 
									catch (SQLiteException e) 
								    {
								    }
							}
						}
							
					}
					
					row.bibleId = lastBibleId;
					
					// The parent id comes from the b_titles table of the row's own Bible, matched
					// on recId.
					row.parentId = getParentId(currentBibleDatabase, row.recId);

					// Rows of an unknown Bible are dropped rather than inserted with bibleId -1.
					if ( row.bibleId != -1 )
					{
						// Insert into new database
		    			try
		    			{
		    				// One transaction per row, ended even when the insert throws.
		    				newDatabase.beginTransaction(); //Start db transaction
		    				try
		    				{
				
					    	values = new ContentValues();

					    	// The v2 row stores the resolved bibleId instead of the v1 Bible name,
					    	// and stores verse text only when it is present.
					    	values.put("_id_bible", row.bibleId);
					    	values.put("_id_rec", row.recId);
					    	values.put("_id_parent", row.parentId);
					    	values.put("_verse_num", row.verseNum);
					    	values.put("time", row.time);

							values.put("parent", row.parent);
							values.put("current", row.current);

							if ( row.text != null )
								values.put("verse_text", row.text);
							
							// if this entry already exists, keep the existing one
							newDatabase.insertWithOnConflict("bookmark", null, values, SQLiteDatabase.CONFLICT_IGNORE);

							newDatabase.setTransactionSuccessful();
		    				}
		    				finally
		    				{
		    					newDatabase.endTransaction();
		    				}
				    	} 
		    			catch (SQLiteException e)
		    			{
		    			}
		    			catch (IllegalStateException e)
		    			{
		    			}
					}

					cursor.moveToNext();
				}
				
				// Closes the Bible database left open by the last group of rows once the loop
				// ends.
				if ( currentBibleDatabase != null )
					if (currentBibleDatabase.isOpen())
					{
						currentBibleDatabase.close();
						currentBibleDatabase = null;
					}
			}
			cursor.close();
		}
	}

	/**
	 * Holds one v1 bookmark row while it is converted; parentId and bibleId come from lookups, not
	 * from the v1 row.
	 */
	public static class BookmarkRow
	{
		String bibleName;
		long recId;
		long verseNum;
		String parent;
		String current;
		String text;
		long time;
		long parentId;
		long bibleId;
	}
	
	/**
	 * Has the same fields as BookmarkRow and is used for note rows, whose text is stored as
	 * note_text.
	 */
	public static class NoteRow
	{
		String bibleName;
		long recId;
		long verseNum;
		String parent;
		String current;
		String text;
		long time;
		long parentId;
		long bibleId;
	}
	
	/**
	 * Adds the v1 colour string and its parsed colour int to the fields of the other row types.
	 */
	public static class MarkRow
	{
		String bibleName;
		long recId;
		long verseNum;
		String parent;
		String current;
		int color;
		String colorHex;
		String text;
		long time;
		long parentId;
		long bibleId;
	}

	/** Converts and copies over old mark database to new */
	private static void copyMarks(SQLiteDatabase oldDatabase, SQLiteDatabase newDatabase)
		{
		// Copy old marks to new database
		Cursor cursor = null;
		// Uses the same per-Bible cache of name, id and open database as copyBookmarks.
		SQLiteDatabase currentBibleDatabase = null;
		String lastBibleName = "";
		long lastBibleId = -1;
    	ContentValues values = null;
		MarkRow row = null;
		
		try
		{
			cursor = oldDatabase.rawQuery("SELECT * FROM 'mark' ORDER BY '_name_bible'", null);	
		}
		catch (SQLiteException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				for (int i=0; i < cursor.getCount(); i++)
				{
					row = new MarkRow();

					row.bibleName = cursor.getString(1);		// _name_bible
					row.recId = cursor.getLong(2);				// _id_rec
					row.verseNum = cursor.getLong(3) - 1;		// _num
					row.parent = cursor.getString(4);			// parent  (text)
					// Unlike bookmarks and notes, a mark's current text gets the 1-based verse
					// appended, so current "X" with _num 16 becomes "X:16".
					row.current = cursor.getString(5) + ":" + Long.toString(row.verseNum+1);			// current (text)
					row.text = cursor.getString(6);				// text
					row.time = cursor.getLong(7);				// time
					row.colorHex = cursor.getString(8);
					// colour string, parsed into row.color below
					
					if ( ! row.bibleName.equals(lastBibleName) )
					{
						BibleItem bibleItem = BibleListDatabase.findBook(main.bibleItems, row.bibleName);
						lastBibleName = row.bibleName;
						lastBibleId = bibleItem.bibleId;

						if ( currentBibleDatabase != null )
							if (currentBibleDatabase.isOpen())
							{
								currentBibleDatabase.close();
								currentBibleDatabase = null;
							}

						int dbLocation = StorageLocator.findFileLocation(AppConstants.userDataPath, AppConstants.databasePath, lastBibleName);
						String dbPath = null;
						if (dbLocation == 1)
							dbPath = AppConstants.userDataPath;
						else if (dbLocation == 2)
							dbPath = AppConstants.databasePath;
						
						if (dbPath != null)
						{
							File file = new File(dbPath + lastBibleName);
							
							if (file.exists())
							{
								currentBibleDatabase = null;
								
								try 
								    {
									currentBibleDatabase = SQLiteDatabase.openDatabase(dbPath + lastBibleName, null, SQLiteDatabase.OPEN_READONLY);
								    } 
									catch (SQLiteException e) 
								    {
								    }
							}
						}
						
					}
					
					row.bibleId = lastBibleId;
					
					row.parentId = getParentId(currentBibleDatabase, row.recId);

					// Color.parseColor throws on a null or unrecognised string; such a row is
					// skipped like one of an unknown Bible.
					try
					{
						row.color = Color.parseColor(row.colorHex);
					}
					catch (RuntimeException e)
					{
						row.bibleId = -1;
					}

					if ( row.bibleId != -1 )
					{
						// Insert into new database
		    			try
		    			{
		    				newDatabase.beginTransaction(); //Start db transaction
		    				try
		    				{
				
					    	values = new ContentValues();

					    	values.put("_id_bible", row.bibleId);
					    	values.put("_id_rec", row.recId);
					    	values.put("_id_parent", row.parentId);
					    	values.put("_verse_num", row.verseNum);
					    	values.put("time", row.time);

							values.put("parent", row.parent);
							values.put("current", row.current);
							// The colour is stored as the int returned by Color.parseColor, and
							// the row goes into the color table.
							values.put("color", row.color);

							if ( row.text != null )
								values.put("verse_text", row.text);
							
							// if this entry already exists, keep the existing one
							newDatabase.insertWithOnConflict("color", null, values, SQLiteDatabase.CONFLICT_IGNORE);

							newDatabase.setTransactionSuccessful();
		    				}
		    				finally
		    				{
		    					newDatabase.endTransaction();
		    				}
				    	} 
		    			catch (SQLiteException e)
		    			{
		    			}
		    			catch (IllegalStateException e)
		    			{
		    			}
					}
					
					cursor.moveToNext();
				}
				
				if ( currentBibleDatabase != null )
					if (currentBibleDatabase.isOpen())
					{
						currentBibleDatabase.close();
						currentBibleDatabase = null;
					}
			}
			cursor.close();
		}
	}

	/** Converts and copies over old note database to new */
	private static void copyNotes(SQLiteDatabase oldDatabase, SQLiteDatabase newDatabase)
	{
		// Copy old notes to new database
		Cursor cursor = null;
		// Uses the same per-Bible cache as copyBookmarks; notes differ only in storing their text
		// as note_text in the note table.
		SQLiteDatabase currentBibleDatabase = null;
		String lastBibleName = "";
		long lastBibleId = -1;
    	ContentValues values = null;
		NoteRow row = null;
		
		try
		{
			cursor = oldDatabase.rawQuery("SELECT * FROM 'note' ORDER BY '_name_bible'", null);	
		}
		catch (SQLiteException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				for (int i=0; i < cursor.getCount(); i++)
				{
					row = new NoteRow();

					row.bibleName = cursor.getString(1);		// _name_bible
					row.recId = cursor.getLong(2);				// _id_rec
					// Converted from 1-based to 0-based, as for bookmarks.
					row.verseNum = cursor.getLong(3) - 1;		// _num
					row.parent = cursor.getString(4);			// parent  (text)
					row.current = cursor.getString(5);			// current (text)
					row.text = cursor.getString(6);				// text
					row.time = cursor.getLong(7);				// time
					
					if ( ! row.bibleName.equals(lastBibleName) )
					{
						BibleItem bibleItem = BibleListDatabase.findBook(main.bibleItems, row.bibleName);
						lastBibleName = row.bibleName;
						lastBibleId = bibleItem.bibleId;

						if ( currentBibleDatabase != null )
							if (currentBibleDatabase.isOpen())
							{
								currentBibleDatabase.close();
								currentBibleDatabase = null;
							}
						
						int dbLocation = StorageLocator.findFileLocation(AppConstants.userDataPath, AppConstants.databasePath, lastBibleName);
						String dbPath = null;
						if (dbLocation == 1)
							dbPath = AppConstants.userDataPath;
						else if (dbLocation == 2)
							dbPath = AppConstants.databasePath;
						
						if (dbPath != null)
						{
							File file = new File(dbPath + lastBibleName);
							
							if (file.exists())
							{
								currentBibleDatabase = null;
								
								try 
								    {
									currentBibleDatabase = SQLiteDatabase.openDatabase(dbPath + lastBibleName, null, SQLiteDatabase.OPEN_READONLY);
								    } 
									catch (SQLiteException e) 
								    {
								    }
							}
						}
					}
					
					row.bibleId = lastBibleId;
					
					row.parentId = getParentId(currentBibleDatabase, row.recId);

					if ( row.bibleId != -1 )
					{
						// Insert into new database
		    			try
		    			{
		    				newDatabase.beginTransaction(); //Start db transaction
		    				try
		    				{
				
					    	values = new ContentValues();

					    	values.put("_id_bible", row.bibleId);
					    	values.put("_id_rec", row.recId);
					    	values.put("_id_parent", row.parentId);
					    	values.put("_verse_num", row.verseNum);
					    	values.put("time", row.time);

							values.put("parent", row.parent);
							values.put("current", row.current);

							if ( row.text != null )
								values.put("note_text", row.text);
							
							// if this entry already exists, keep the existing one
							newDatabase.insertWithOnConflict("note", null, values, SQLiteDatabase.CONFLICT_IGNORE);

							newDatabase.setTransactionSuccessful();
		    				}
		    				finally
		    				{
		    					newDatabase.endTransaction();
		    				}
				    	} 
		    			catch (SQLiteException e)
		    			{
		    			}
		    			catch (IllegalStateException e)
		    			{
		    			}
					}

					cursor.moveToNext();
				}
				
				if ( currentBibleDatabase != null )
					if (currentBibleDatabase.isOpen())
					{
						currentBibleDatabase.close();
						currentBibleDatabase = null;
					}
			}
			cursor.close();
		}
	}
	
	/**
	 * Returns the parent_id of the b_titles row whose _id is recordId, or -1 when db is null or
	 * closed or no such row exists.
	 */
	public static long getParentId(SQLiteDatabase db, long recordId)
	{
		long parentId = -1;
		Cursor cursor = null;
		
		if ((db != null) && db.isOpen())
		{
			cursor = db.rawQuery("SELECT parent_id FROM 'b_titles' WHERE _id=" + recordId, null);
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					parentId = cursor.getLong(0);
				}
				cursor.close();
			}
		}
		
		return parentId;
	}
	
	/** Tests if a database query fails.  Returns true if this is the case. */
	public static boolean queryFails(SQLiteDatabase db, String query)
	{
		boolean queryFails = true;
		try
		{
			// Only whether the query compiles and runs matters, so the cursor is closed at once
			// without reading any rows.
			db.rawQuery(query, null).close();
			queryFails = false;
		}
		catch (SQLiteException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		
		return queryFails;
	}
}
