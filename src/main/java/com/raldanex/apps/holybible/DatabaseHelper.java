/*
 * Holds stateless routines shared by the database wrappers. One refreshes a database file from a
 * raw resource when the file is missing or its stored version is older; the others open, test and
 * close SQLiteDatabase handles. The open and close methods take the caller's handle and return the
 * one to keep, so callers assign the result back to their own field.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class DatabaseHelper 
{

	private int readVersion(String dbFilePath, String dbFileName) 
		{
		RandomAccessFile reader = null;
		int version = 0;
		
		File dbFile = new File(dbFilePath, dbFileName);
		
		try {
			reader = new RandomAccessFile(dbFile, "r");   // read only
			// Offset 60 of a SQLite file header holds the 4-byte user_version field; any failure,
			// including a missing file, leaves version at 0.
			reader.seek(60);  // version number is stored at byte offset 60
			byte [] bytes = new byte[4];
			reader.read(bytes, 0, 4);
			version = ByteBuffer.wrap(bytes).getInt();  // big-endian int
			reader.close();
			}
		catch (Exception e)
			{
			}
		
		return version;
		}
	
	private boolean fileExists(String dbFilePath, String dbFileName)
		{
		File file = new File(dbFilePath, dbFileName);
		return file.exists();
		}
	
	public SQLiteDatabase closeDatabase(SQLiteDatabase database)
	{
		if ((database != null) && database.isOpen())
    		database.close();
		// Always returns null, so a caller that writes database = closeDatabase(database) drops
		// its handle.
		return null;
	}
	
	public void ensureDatabase(Context context, String resourceFileName, String dbFilePath, String dbFileName, int dbVersion)
	{

		// Copy database from install location if it doesn't exist or is outdated
		File dir = new File(dbFilePath);
		
		if (!dir.exists())
			dir.mkdirs();

		int storedVersion = readVersion(dbFilePath, dbFileName);
		
		// A missing file reads as version 0, so with dbVersion 3 both tests call for a copy; an
		// equal or higher stored version keeps the existing file.
		if ((storedVersion < dbVersion) || !fileExists(dbFilePath, dbFileName))
			copyRawResource(context, context.getPackageName(), resourceFileName, dbFilePath, dbFileName);
	}
	
	public boolean isDatabaseOpen(SQLiteDatabase database)
	{
		boolean isOpen = false;
        
        try
        {
	        if ( database != null )
	        	isOpen = database.isOpen();
        }
        catch (SQLiteException e)
        {
        }
        
        return isOpen;
	}
	
	public SQLiteDatabase openDatabase(SQLiteDatabase database, String dbFilePath, String dbFileName)
	{
		SQLiteDatabase newDatabase = null;
		
		if ( ! this.fileExists(dbFilePath, dbFileName) )
			return newDatabase;
		
    	// An already-open handle is returned unchanged; otherwise the result is a new read-write
    	// handle, or null if opening fails.
    	if ( ( database == null ) || ( ! database.isOpen() ) )
    	{
	    	try 
		    	{
	    		newDatabase = SQLiteDatabase.openDatabase(dbFilePath + dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
		    	} 
			catch (SQLiteException e)
		    	{
		    	}
    	}
    	else
    		return database; // a new one is not being opened, so don't change the database reference
    	
    	return newDatabase;
	}
	
	/*
	 * Copies rawResourceName from package to filePath/fileName.
	 */
	public void copyRawResource(Context context, String packageName, String rawResourceName, String filePath, String fileName)
		{
		File dir = new File(filePath);
		
		if (!dir.exists())
			dir.mkdirs();
		
		File actualDbFile = new File(filePath, fileName);
		
		try 
			{
			// The old file is removed first so that the copy starts from an empty file.
			actualDbFile.delete();
			} 
			catch (Exception e) 
			{
			}
		
		try {
			actualDbFile.createNewFile();
			} 
			catch (IOException e) {
			}

		try
		{
			BufferedOutputStream oStream = new BufferedOutputStream(new FileOutputStream(actualDbFile));
			
			// The resource is looked up by name in the form package:raw/name, so a raw resource
			// with exactly rawResourceName must exist.
			int resId = context.getResources().getIdentifier(packageName + ":raw/" + rawResourceName, null, null); 
			
			BufferedInputStream iStream = new BufferedInputStream(context.getResources().openRawResource(resId));
			
			// Copy the file data
			while (iStream.available() > 0)
			{
				byte [] bytes = new byte[iStream.available()];
				oStream.write(bytes, 0, iStream.read(bytes));
			}
			
			iStream.close();
			oStream.close();
		}
		catch (IOException e)
		{
			// No file is left, so callers see the database as missing and it is copied again.
			actualDbFile.delete();
		}
		
		return;
		}
}
