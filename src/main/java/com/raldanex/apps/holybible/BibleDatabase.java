/*
 * Wraps one SQLite Bible database: it finds and validates the file in the user-data path or the
 * internal database path, opens it on demand, and answers queries over the title tree in b_titles
 * and the verse texts in b_texts. The query methods over those tables call openDatabase first and
 * return null, 0 or -1 when the database field stays null, so those values mean "unavailable" as
 * well as "nothing found". The database, dbName and dbDirectory fields are shared state:
 * locateDatabase sets the file that openDatabase opens, and closeDatabase and deleteFile drop the
 * connection. search rebuilds a tmp table of reference and text matches and returns a cursor over
 * it. getVerseNumber, getTmpText, getTmpDbId, getReferenceLabel and getSearchText then read tmp
 * rows by _id, using the database field without opening it first.
 */
package com.raldanex.apps.holybible;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class BibleDatabase {
    /**
     * Result of getStoragePath's checks; ERROR means neither location has 12 MB free, and it maps
     * to a null path.
     */
    public enum StorageLocation {
        INTERNAL,
        SD,
        ERROR
    }

    /**
     * Returned and cached by locateDatabase; NOT_FOUND_OR_CORRUPTED covers an empty name, a
     * missing file, a failed open and a row-count mismatch.
     */
    public enum LookupResult {
        FOUND_ON_SD,
        FOUND_ON_INT,
        NOT_FOUND_OR_CORRUPTED
    }
    // primary database
    private DatabaseHelper dbHelper = new DatabaseHelper();
    /**
     * Null when no connection is open or the last open failed; most query methods test this field
     * after openDatabase rather than that method's return value.
     */
    private SQLiteDatabase database = null;
    /**
     * dbName and dbDirectory together name the file openDatabase opens; locateDatabase sets both
     * and resets them to empty when no valid copy is found.
     */
    private String dbName = "";
    private String dbDirectory = "";

    /**
     * One row from getBookList: a title whose parent_id is 1 or 2.
     */
    public static class BookEntry {
        long id, parentId;
        long orderId;
        String name;
        int index;
    }

    /**
     * Filled by getTitleInfo, which sets only description.
     */
    static class TitleInfo {
        String description;
    }

    // the database is accepted if either table holds the expected number of rows
    private boolean isDatabaseComplete(long expectedRowCount) {
        // The file opened here is the one named by the dbDirectory and dbName that locateDatabase
        // set just before; on success the connection stays open for later queries.
        openDatabase();

        if (database == null)
            return false;

        Cursor cursor = null;

        boolean complete = false;

        try {
            // The quoted '_id' selects a literal string for each row, so only the row count
            // matters, not the column values.
            cursor = database.rawQuery("SELECT '_id' FROM b_titles", null);

            if (cursor != null) {
                if (cursor.getCount() == expectedRowCount)
                    complete = true;
                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        // b_texts is checked even after b_titles matched; either match alone sets complete, and a
        // failing query, such as one on a missing table, leaves the flag unchanged.
        try {
            cursor = database.rawQuery("SELECT '_id' FROM b_texts", null);

            if (cursor != null) {
                if (cursor.getCount() == expectedRowCount)
                    complete = true;

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return complete;
    }

    /**
     * Reads a tmp row built by search and uses the database field directly, so search must already
     * have run on an open connection. The stored verse is a 1-based text value, so "5" comes back
     * as 4, and -1 means there is no such tmp row.
     */
    public int getVerseNumber(long id) {
        int result;
        Cursor cursor = database.rawQuery("SELECT verse FROM tmp WHERE _id=" + id + ";", null);

        result = -1;

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0) - 1;
            }

            cursor.close();
        }

        return result;
    }

    public String getStoragePath() {
        // if sd card has enough space, use it, otherwise use local storage
        StorageLocation storageLocation = StorageLocation.SD;

        // matches("") is true only for an empty string, so an unset user-data path forces internal
        // storage.
        if (AppConstants.userDataPath.matches("")) {    // if path is not set
            storageLocation = StorageLocation.INTERNAL;
        }

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // if sd card is not mounted
            storageLocation = StorageLocation.INTERNAL;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) { // if sd card is read-only
            storageLocation = StorageLocation.INTERNAL;
        }

        if (storageLocation == StorageLocation.SD) {
            // Sizes are in whole megabytes, e.g. 12,582,911 free bytes divide down to 11 MB and
            // are rejected; getUserDataFreeBytes measures userDataPath, the SD path.
            long freeSdSize = StorageLocator.getUserDataFreeBytes() / 1024 / 1024;

            if (freeSdSize < 12) { // if not enough space on external sd
                storageLocation = StorageLocation.INTERNAL;
                // The toast places the measured free megabytes between two string resources, for
                // example 11 in the case above, and the check then falls through to internal
                // storage.
                Toast.makeText(main.appContext, main.appContext.getResources().getString(R.string.app_message_nofreespace)
                        + Long.toString(freeSdSize)
                        + main.appContext.getResources().getString(R.string.app_message_nofreespace2), Toast.LENGTH_SHORT).show();
            }
        }


        if (storageLocation == StorageLocation.INTERNAL) {
            // Internal space is measured through StorageLocator.getCacheFreeBytes and uses the
            // same 12 MB threshold, in whole megabytes.
            long freeCacheSize = StorageLocator.getCacheFreeBytes() / 1024 / 1024;

            if (freeCacheSize < 12) {    // if not enough space on internal storage
                storageLocation = StorageLocation.ERROR;
                Toast.makeText(main.appContext, main.appContext.getResources().getString(R.string.app_message_nofreespace)
                        + Long.toString(freeCacheSize)
                        + main.appContext.getResources().getString(R.string.app_message_nofreespace2), Toast.LENGTH_SHORT).show();
            }

        }


        // ERROR falls through to null, which callers must treat as "no usable storage".
        if (storageLocation == StorageLocation.SD)
            return AppConstants.userDataPath;
        else if (storageLocation == StorageLocation.INTERNAL)
            return AppConstants.databasePath;

        return null;
    }

    /**
     * Last result of locateDatabase, exposed through getLookupResult; the empty-name path also
     * updates it.
     */
    private LookupResult lookupResult = LookupResult.NOT_FOUND_OR_CORRUPTED;

    public LookupResult locateDatabase(String dbName, int expectedRowCount) {
        // The old connection is closed first because openDatabase returns early while a connection
        // is open, and it would otherwise keep the previous file instead of the one named below.
        closeDatabase();

        // This return happens before dbName is touched, so the previous name and directory remain
        // even though the connection is now closed.
        if (dbName == null || dbName.equals(""))
            return lookupResult = LookupResult.NOT_FOUND_OR_CORRUPTED;

        LookupResult result = LookupResult.NOT_FOUND_OR_CORRUPTED;

        this.dbName = dbName;

        // The user-data path is checked first, so a valid copy there is preferred over one in the
        // internal database path.
        File dbFile = new File(AppConstants.userDataPath, this.dbName);

        if (dbFile.exists()) {   // if database exists in this location...
            // dbDirectory must be set before isDatabaseComplete runs, because that method opens
            // the file through openDatabase.
            dbDirectory = AppConstants.userDataPath;
            if (isDatabaseComplete(expectedRowCount)) {
                result = LookupResult.FOUND_ON_SD;
            } else {
                // An incomplete or unreadable file is closed and then deleted so that it is not
                // found again; the lookup then moves on to the internal path.
                closeDatabase();
                dbFile.delete();
            }
        }

        if (result == LookupResult.NOT_FOUND_OR_CORRUPTED) {

            dbFile = new File(AppConstants.databasePath, this.dbName);

            if (dbFile.exists()) {   // if database exists in this location...
                dbDirectory = AppConstants.databasePath;
                if (isDatabaseComplete(expectedRowCount)) {
                    result = LookupResult.FOUND_ON_INT;
                } else {
                    closeDatabase();
                    dbFile.delete();
                }
            }
        }

        // Clearing both values means later openDatabase calls no longer point at the rejected
        // file.
        if (result == LookupResult.NOT_FOUND_OR_CORRUPTED) {
            dbDirectory = "";
            this.dbName = "";
        }

        lookupResult = result;

        return result;
    }

    /**
     * Passes the current field to the helper; openDatabase uses this check to avoid reopening a
     * connection.
     */
    public boolean isOpen() {
        return dbHelper.isDatabaseOpen(database);
    }

    public boolean openDatabase() {
        // Returns false both when a connection is already open and when opening fails, so callers
        // check the database field instead of this result.
        if (isOpen())
            return false;

        try {
            // The helper receives the current field and returns the connection to store; an
            // SQLiteException leaves the field null.
            database = dbHelper.openDatabase(database, dbDirectory, dbName);
        } catch (SQLiteException e) {
            database = null;
            return false;
        }


        return database != null;
    }


    // builds nested SQL replace() calls that strip markup tags from the lower-cased text column
    public String buildStripTagsSql() {
        // Each loop pass replaces the single word text with another replace(...) wrapped around
        // text, which nests one level per tag. After the first pass the string is
        // replace(lower(replace(lower(text), lower('</div>'),'')), lower('<div>'),''), so the last
        // tag in the array is stripped first and the column is named only once, in the innermost
        // call.
        String rep = "replace(lower(text), lower('tag'),'')";

        String[] tags = new String[]{
                "<div>", "</div>",
                "<b class=n>",
                "<b>", "</b>",
                "<hr>", "<br>",
                "&quot;"
        };

        String retval = rep.replace("tag", tags[0]);

        for (int i = 1; i < tags.length; i++) {
            // replaceAll treats its arguments as a regular expression and a replacement string;
            // the pattern text and these tag strings contain no $ or backslash, so they are taken
            // literally.
            retval = retval.replaceAll("text", rep.replace("tag", tags[i]));
        }

        return retval;
    }

    /**
     * Resets readFlag on every title inside one transaction. Failures are swallowed, and the
     * method returns 0 whether or not the update ran.
     */
    public int clearReadFlags() {
        openDatabase();

        if (database == null)
            return 0;

        int result = 0;

        try {

            // setTransactionSuccessful followed by endTransaction in the finally block commits the
            // update; if execSQL throws, endTransaction runs without that call and the update is
            // rolled back.
            database.beginTransaction();
            try {
                database.execSQL("UPDATE b_titles SET readFlag = 0");
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

        } catch (SQLiteException e) {
        } catch (NullPointerException e) {
        } catch (IllegalStateException e) {
        }

        return result;
    }


    public void closeDatabase() {
        // The field is replaced by the helper's return value instead of being cleared here.
        database = dbHelper.closeDatabase(database);
    }

    // returns null if no children
    public HeadlineItem[] getChildTitles(long parentId) {
        openDatabase();

        if (database == null)
            return null;

        Cursor cursor = null;
        HeadlineItem[] result = null;

        try {
            cursor = database.rawQuery("SELECT _id, name, description FROM 'b_titles' WHERE parent_id=" + parentId + " ORDER BY order_id ASC", null);

            if (cursor != null) {
                // if titles exist
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();
                    result = new HeadlineItem[cursor.getCount()];

                    for (int i = 0; i < cursor.getCount(); i++) {
                        result[i] = new HeadlineItem();

                        result[i].headlineId = cursor.getLong(0);

                        if (cursor.getString(1) != null)
                            result[i].headlineTitle = new String(cursor.getString(1));

                        if (cursor.getString(2) != null)
                            result[i].headlineText = new String(cursor.getString(2));

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        // Read flags are applied only when at least one child was found.
        if (result != null) {
            main.bookmarkStore.applyReadFlags(result, main.currentBible.bibleId, parentId);
        }

        return result;
    }

    // collects the ids of all titles three levels below the given parent
    public long[] getDescendantIds(int parentId) {
        Cursor cursor = null;

        // Ids are appended depth first: every third-level id under the first child, following
        // order_id at each level, then those under the next child. Ids at the first and second
        // levels are never added. Finding nothing yields an empty array; null comes back only when
        // no database can be opened.
        ArrayList<Long> list = new ArrayList<>();

        openDatabase();

        if (database == null)
            return null;

        // A failing top-level query leaves cursor null, which skips straight to the empty result.
        try {
            cursor = database.rawQuery("SELECT _id FROM 'b_titles' WHERE parent_id=" + parentId + " ORDER BY order_id ASC", null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        long[] result;

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {
                    long firstLevelId = cursor.getLong(0);

                    Cursor secondLevelCursor;
                    try {
                        // Each child and grandchild query uses its own cursor, which is closed
                        // after its rows are walked; a failing query affects only that branch,
                        // which is skipped.
                        secondLevelCursor = database.rawQuery("SELECT _id FROM 'b_titles' WHERE parent_id=" + firstLevelId
                                + " ORDER BY order_id ASC", null);
                    } catch (SQLiteException e) {
                        secondLevelCursor = null;
                    } catch (IllegalStateException e) {
                        secondLevelCursor = null;
                    }

                    if (secondLevelCursor != null) {
                        if (secondLevelCursor.getCount() > 0) {

                            secondLevelCursor.moveToFirst();

                            for (int j = 0; j < secondLevelCursor.getCount(); j++) {
                                long secondLevelId = secondLevelCursor.getLong(0);

                                Cursor thirdLevelCursor;

                                try {
                                    thirdLevelCursor = database.rawQuery("SELECT _id FROM 'b_titles' WHERE parent_id=" + secondLevelId
                                            + " ORDER BY order_id ASC", null);
                                } catch (SQLiteException e) {
                                    thirdLevelCursor = null;
                                } catch (IllegalStateException e) {
                                    thirdLevelCursor = null;
                                }

                                if (thirdLevelCursor != null) {
                                    if (thirdLevelCursor.getCount() > 0) {

                                        thirdLevelCursor.moveToFirst();

                                        for (int k = 0; k < thirdLevelCursor.getCount(); k++) {
                                            long thirdLevelId = thirdLevelCursor.getLong(0);
                                            list.add(new Long(thirdLevelId));
                                            thirdLevelCursor.moveToNext();
                                        }
                                    }

                                    thirdLevelCursor.close();
                                }


                                secondLevelCursor.moveToNext();
                            }
                        }

                        secondLevelCursor.close();
                    }


                    cursor.moveToNext();
                }

            }

            cursor.close();
        }

        result = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i).longValue();
        }

        return result;
    }

    // retrieves all titles marked as read
    public ChapterInfo[] getReadTitles() {
        openDatabase();

        if (database == null)
            return null;

        Cursor cursor = null;
        ChapterInfo[] result = null;

        // books defaults to 2 when counting the children of title 2000 fails, and it serves as an
        // id bound below. With books = 3, a read title with id 3 under another parent gets level
        // 1, and one with id 4 gets level 2.
        int books = 2;

        try {
            cursor = database.rawQuery("SELECT _id FROM 'b_titles' WHERE parent_id = 2000", null);

            if (cursor != null) {
                books = cursor.getCount();
                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        try {
            // Returns null when no title has a readFlag above 0.
            cursor = database.rawQuery("SELECT _id, parent_id FROM 'b_titles' WHERE readFlag > 0", null);

            if (cursor != null) {
                // if titles exist
                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();

                    result = new ChapterInfo[cursor.getCount()];

                    for (int i = 0; i < cursor.getCount(); i++) {
                        result[i] = new ChapterInfo();
                        result[i].id = cursor.getLong(0);
                        result[i].parentId = cursor.getLong(1);

                        // Titles whose parent is 2000 get level 0; the others get 1 or 2
                        // depending on whether their id is at most books.
                        if (result[i].parentId == 2000)
                            result[i].level = 0;
                        else if (result[i].id <= books)
                            result[i].level = 1;
                        else
                            result[i].level = 2;

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return result;
    }

    /**
     * Result layout: the bible item, then the ancestors from the root down, with depth counting
     * down toward the given title, then the siblings of the given title at the given depth.
     */
    public VerseInfo[] getBreadcrumbs(String bibleName, long titleId, int depth) {
        // this is the list of all references
        ArrayList<VerseInfo> referenceBuffer = new ArrayList<>();

        openDatabase();

        if (database == null)
            return null;

        // Assumes titleId exists and has siblings; a missing title or a null result from
        // getChildNodes leads to a NullPointerException.
        TitleNode currentTitle = getTitle(titleId);

        // the bible itself is the first reference item
        VerseInfo bibleItem = new VerseInfo();
        bibleItem.titleId = -1;
        bibleItem.name = bibleName;
        bibleItem.depth = -1;

        // Trace with depth 3: the parent of the given title gets 2 and its own parent gets 1, and
        // the loop stops once getTitle finds no row for the next parent_id. Inserting at index 0
        // reverses the walk, so the buffer reads bible (-1), grandparent (1), parent (2).
        long localIndex = depth;
        // The walk starts at the parent, so the given title is not among the ancestors; it appears
        // later among the siblings, which are the children of this parent.
        long deepestParentId = currentTitle.parentId;

        // walk up to the root, each ancestor gets a decreasing index
        while ((currentTitle = getTitle(currentTitle.parentId)) != null) {
            localIndex--;

            VerseInfo newItem = new VerseInfo();
            newItem.titleId = currentTitle.id;
            newItem.name = currentTitle.name;
            newItem.depth = localIndex;
            referenceBuffer.add(0, newItem);
        }

        // The bible item is inserted last at index 0, so it comes before the top-most ancestor.
        referenceBuffer.add(0, bibleItem);

        // siblings of the given title
        TitleNode[] nodes = getChildNodes(deepestParentId);

        VerseInfo[] referenceInfo = new VerseInfo[referenceBuffer.size() + nodes.length];

        for (int i = 0; i < referenceBuffer.size(); i++) {
            referenceInfo[i] = referenceBuffer.get(i);
        }

        for (int i = 0; i < nodes.length; i++) {
            referenceInfo[referenceBuffer.size() + i] =
                    new VerseInfo();
            referenceInfo[referenceBuffer.size() + i].titleId =
                    nodes[i].id;
            referenceInfo[referenceBuffer.size() + i].name =
                    nodes[i].name != null ? new String(nodes[i].name) : new String("");
            // Every sibling, including the given title, gets the depth passed in, which is one
            // more than its parent's entry.
            referenceInfo[referenceBuffer.size() + i].depth =
                    depth;
        }

        return referenceInfo;
    }

    public void deleteFile(String name) {
        // The connection is closed first so the open file is not deleted underneath it; the name
        // is then removed from both storage locations where present.
        closeDatabase();

        File file = new File(AppConstants.userDataPath, name);

        if (file.exists())
            file.delete();

        file = new File(AppConstants.databasePath, name);

        if (file.exists())
            file.delete();
    }

    /**
     * True when the name exists in either location; an exception from the check, such as a
     * SecurityException, leaves the result false.
     */
    public boolean fileExists(String name) {
        boolean result = false;

        File sdFile = new File(AppConstants.userDataPath, name);

        File internalFile = new File(AppConstants.databasePath, name);

        try {
            result = sdFile.exists() || internalFile.exists();
        } catch (Exception e) {
        }

        return result;
    }

    public BookEntry[] getBookList() {
        BookEntry[] books = null;

        openDatabase();

        if (database == null)
            return null;

        Cursor cursor = null;

        try {
            // Titles whose parent_id is 1 or 2, grouped by parent_id and then ordered by order_id
            // within each group.
            cursor = database.rawQuery("SELECT _id, parent_id, order_id, name FROM b_titles WHERE parent_id=1 OR parent_id=2 ORDER BY parent_id, order_id;", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // books stays null when no rows match, and null is also returned when no
                    // database can be opened.
                    books = new BookEntry[cursor.getCount()];
                    cursor.moveToFirst();

                    for (int i = 0; i < cursor.getCount(); i++) {
                        books[i] = new BookEntry();
                        books[i].id = cursor.getLong(0);
                        books[i].parentId = cursor.getLong(1);
                        books[i].orderId = cursor.getLong(2);
                        books[i].name = new String(cursor.getString(3));

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return books;
    }

    /**
     * Returns null when no database can be opened, but an empty string when the id has no row or
     * the query fails.
     */
    String getVerseText(long verseId) {
        Cursor cursor = null;
        String verseText = "";

        openDatabase();

        if (database == null)
            return null;

        try {
            cursor = database.rawQuery("SELECT text FROM b_texts where _id=" + Long.toString(verseId), null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    verseText = cursor.getString(0);
                    // French texts store the apostrophe as "&#39" and the oe ligature as control
                    // character 0x9C, so both are mapped for display.
                    if (main.currentBible.language.equals("FR")) {
                        verseText = verseText.replaceAll("&#39", "'");
                        verseText = verseText.replaceAll("\u009c", "\u0153");  // map the stray control character to the proper ligature
                    }
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return verseText;
    }

    /**
     * Finds the child of parentId at a given order_id. search passes a chapter number minus one,
     * so chapter 3 is looked up as order_id 2. Returns null when nothing matches.
     */
    public TitleNode getTitleByOrder(long parentId, long orderId) {
        Cursor cursor = null;
        TitleNode result = null;

        openDatabase();

        if (database == null)
            return null;

        try {
            cursor = database.rawQuery("SELECT _id,parent_id,name FROM b_titles WHERE parent_id='" + parentId
                    + "' AND order_id='" + orderId
                    + "'", null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();

                    result = new TitleNode();
                    result.id = cursor.getLong(0);
                    result.parentId = cursor.getLong(1);
                    result.name = cursor.getString(2) != null ? cursor.getString(2) : new String("");
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return result;
    }

    /**
     * A result of 0 means no children, a failed query or no database; the three cases are not told
     * apart.
     */
    public int countChildren(long parentId) {
        Cursor cursor = null;
        int count = 0;

        openDatabase();

        if (database == null)
            return 0;

        try {
            cursor = database.rawQuery("SELECT _id FROM b_titles WHERE parent_id=" + parentId + ";", null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    count = cursor.getCount();
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return count;
    }

    /**
     * Counts the rows in b_texts; 0 covers an empty table, a failed query and an unavailable
     * database alike.
     */
    public int countTexts() {
        Cursor cursor = null;
        int count = 0;

        openDatabase();

        if (database == null)
            return 0;

        try {
            cursor = database.rawQuery("SELECT _id FROM b_texts", null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    count = cursor.getCount();
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return count;
    }


    // returns the child titles of a parent ordered by order_id, or null if there are none
    public TitleNode[] getChildNodes(long parentId) {
        Cursor cursor = null;
        TitleNode[] result = null;

        openDatabase();

        if (database == null)
            return null;

        try {
            // A null name becomes an empty string, so every returned node has a non-null name.
            cursor = database.rawQuery("SELECT _id,parent_id,name FROM b_titles WHERE parent_id='" + parentId
                    + "' ORDER BY order_id;", null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();

                    result = new TitleNode[cursor.getCount()];

                    for (int i = 0; i < cursor.getCount(); i++) {
                        result[i] = new TitleNode();
                        result[i].id = cursor.getLong(0);
                        result[i].parentId = cursor.getLong(1);
                        if (cursor.getString(2) != null) {
                            result[i].name = cursor.getString(2);
                        } else {
                            result[i].name = new String("");
                        }

                        cursor.moveToNext();
                    }

                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return result;
    }

    /**
     * Only description is kept; the name, author and time columns are read and discarded. A
     * missing row or failed query returns a TitleInfo with a null description, while an
     * unavailable database returns null.
     */
    public TitleInfo getTitleInfo(long id) {
        TitleInfo titleInfo = new TitleInfo();
        Cursor cursor = null;

        openDatabase();

        if (database == null)
            return null;

        try {
            cursor = database.rawQuery("SELECT name,description,author,time FROM b_titles where _id=" + id, null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                if (cursor.getCount() != 0) {
                    cursor.getString(0);
                    titleInfo.description = cursor.getString(1);
                    cursor.getString(2);
                    cursor.getString(3);
                }
            }

            cursor.close();
        }

        return titleInfo;
    }

    /**
     * Looks up one title by _id and returns null when the id has no row; getBreadcrumbs and
     * getDepth use that null to detect that they have passed the top of the tree.
     */
    TitleNode getTitle(long id) {
        Cursor cursor = null;
        TitleNode result = null;

        openDatabase();

        if (database == null)
            return null;

        try {
            cursor = database.rawQuery("SELECT _id, parent_id, name, order_id FROM b_titles where _id=" + Long.toString(id), null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();

                    result = new TitleNode();
                    result.id = cursor.getLong(0);
                    result.parentId = cursor.getLong(1);
                    result.name = cursor.getString(2);
                    result.orderId = cursor.getInt(3);
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return result;
    }

    public LookupResult getLookupResult() {
        return lookupResult;
    }

    /**
     * Counts the titles on the chain from id upward. A title whose parent_id has no row gets depth
     * 0, and its child gets 1. An id of -1, or one with no row, returns -1. Each level costs one
     * getTitle query.
     */
    int getDepth(long id) {
        int depth = -1;
        TitleNode currentNode;

        if (id == -1)
            return -1;

        while ((currentNode = getTitle(id)) != null) {
            depth++;
            id = currentNode.parentId;
        }

        return depth;
    }

    /**
     * Inner class for title rows returned by getTitle, getChildNodes and getTitleByOrder; orderId
     * is filled only by getTitle.
     */
    class TitleNode {
        long id, parentId;
        long orderId;
        String name;
        int index;
        int level;
    }


    /**
     * -1 stands for no row, a failed query or no database.
     */
    long getParentId(long id) {
        Cursor cursor = null;
        long result = -1;

        openDatabase();

        if (database == null)
            return -1;

        try {
            cursor = database.rawQuery("SELECT parent_id FROM b_titles where _id=" + Long.toString(id), null);

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    result = cursor.getLong(0);
                }

                cursor.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return result;
    }

    /**
     * Reads the text that search copied into tmp, using the connection that search left open.
     * Returns an empty string for a missing row, and null for a reserved reference row, whose text
     * column is not set.
     */
    public String getTmpText(long id) {
        Cursor cursor = null;
        String text = "";

        cursor = database.rawQuery("SELECT text FROM tmp WHERE _id=" + id + ";", null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                text = cursor.getString(0);
            }

            cursor.close();
        }

        return text;
    }

    // fills the tmp table with reference and text matches and returns them
    public Cursor search(String searchText, BookEntry[] books) {
        Cursor cursor = null;

        long time = System.currentTimeMillis();

        Log.e("102500", "*** string to find: " + searchText + " ***");

        if (searchText == null) {
            return null;
        }

        openDatabase();

        if (database == null)
            return null;

        String chapterNumber;
        String verseNumber;
        int referenceVariant;

        // Runs of spaces collapse to one and the ends are trimmed, so "Book   3 " becomes "Book 3"
        // before it is matched against book names.
        while (searchText.contains("  "))
            searchText = searchText.replaceAll("  ", " ");

        searchText = searchText.trim();

        referenceVariant = -1;
        chapterNumber = "";
        verseNumber = "";

        // A result other than -1 indexes books and lets the rest of the text be read as a chapter
        // and verse.
        int bookIndex = StorageLocator.findItemIndex(books, searchText);

        // the search text may be a book name, optionally followed by chapter and verse numbers
        if (bookIndex != -1) {
            // referenceVariant is 0 when the text is exactly the book name, 1 when a chapter
            // follows, 2 when a verse was parsed, and -1 otherwise. If a verse is parsed without a
            // chapter, the variant is 2, yet no reserved row is added below, because that branch
            // needs a chapter number.
            if (searchText.length() == books[bookIndex].name.trim().length())
                referenceVariant = 0;
            else {
                referenceVariant = -1;

                // The remainder after the trimmed book name goes to
                // StorageLocator.parseChapterAndVerse; its element 0 is read as the chapter and
                // element 1 as the verse.
                String subString = searchText.substring(books[bookIndex].name.trim().length());

                if (subString != null && subString != "") {
                    String[] arguments = StorageLocator.parseChapterAndVerse(subString);

                    if (arguments[0].length() > 0) {
                        chapterNumber = arguments[0];
                        referenceVariant = 1;
                    }

                    if (arguments[1].length() > 0) {
                        referenceVariant = 2;
                        verseNumber = arguments[1];
                    }


                    Log.e("102500", "searchType " + referenceVariant + " | " + "chapterNum " + chapterNumber + " | " + "verseNum " + verseNumber);
                }
            }
        }

        long timeOverall = time;


        // Journaling is switched off for the bulk inserts and updates on tmp, and it is requested
        // back after the result query.
        database.rawQuery("PRAGMA journal_mode = OFF", null).close();

        // create table
        try {
            // The drop fails on the first search, when tmp does not exist yet; the exception is
            // ignored so that the table can still be created.
            database.execSQL("DROP TABLE tmp;");
        } catch (SQLiteException e) {
        }

        try {
            database.execSQL("CREATE TABLE tmp(_id INTEGER PRIMARY KEY AUTOINCREMENT, db_id INTEGER, level INTEGER, text TEXT, search_text TEXT, parent_id INTEGER," +
                    " testament_id INTEGER," +
                    " book TEXT," +
                    " chapter TEXT,"
                    + " verse TEXT,"
                    + " order_id INTEGER,"
                    + " book_order_id INTEGER,"
                    + " weight INTEGER,"
                    + " reserved INTEGER);");

            // The weight index serves the ORDER BY weight DESC sort at the end.
            database.execSQL("CREATE INDEX tmpIndexWeight ON tmp (weight);");

        } catch (SQLiteException e) {
        }

        // a matching book or chapter reference is inserted as a reserved first row
        if (referenceVariant != -1) {
            if (referenceVariant == 0) {
                try {
                    // A whole-book match stores the book's id with level 1; the large weight and
                    // reserved = 1 mark the row for the fixed ordering set further down.
                    database.execSQL("insert into tmp(db_id, level, weight, reserved) values('" + books[bookIndex].id + "', '" + "1" + "', '" + 100500 + "', '" + 1 + "')");
                } catch (SQLiteException e) {
                } catch (IllegalStateException e) {
                }
            } else if (chapterNumber.length() > 0) {
                // Chapter numbers are 1-based in the text and order_id is 0-based, hence the minus
                // one. The verse text is stored as typed, and getVerseNumber later returns it
                // minus one.
                TitleNode chapter = getTitleByOrder(books[bookIndex].id, Long.valueOf(chapterNumber) - 1);

                if (chapter != null) {
                    try {
                        database.execSQL("insert into tmp(db_id, verse, weight, reserved) values('" + chapter.id + "', '" + verseNumber + "', '" + 100500 + "', '" + 1 + "')");
                    } catch (SQLiteException e) {
                    } catch (IllegalStateException e) {
                    }
                }
            }
        }


        // plain text search
        try {
            // Every text whose lower-cased content contains the lower-cased search text is copied
            // into its own row, with its _id in db_id; the pattern is bound as a parameter.
            database.execSQL("insert into tmp(db_id, text) select _id, text from b_texts where LOWER(text) like(?)",
                    new Object[]{"%" + searchText.toLowerCase() + "%"});
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        // These updates look up each tmp row in b_titles, using db_id as a title id. order_id and
        // parent_id come from that title, then book_order_id comes from its parent. The order
        // matters, because the later statements read the parent_id written here.
        database.execSQL("update tmp set order_id = (select order_id from b_titles T1 where T1._id=tmp.db_id)");
        database.execSQL("update tmp set parent_id = (select parent_id from b_titles T1 where T1._id=tmp.db_id)");

        database.execSQL("update tmp set book_order_id = (select order_id from b_titles T1 where T1._id=tmp.parent_id)");

        // The next statements fill testament_id from the grandparent, the chapter and book names,
        // and then weight. For a stripped verse "love one another in love" and the search "love",
        // weight is (24 - 16) / 4 = 2.
        database.execSQL("update tmp set testament_id = (select parent_id from b_titles T1 where T1._id=tmp.parent_id)");

        // short display text
        database.execSQL("update tmp set chapter = (select name from b_titles T1 where T1._id = tmp.db_id)");

        // book name
        database.execSQL("update tmp set book = (select name from b_titles T1 where T1._id=tmp.parent_id)");


        // weight: number of occurrences of the search text in the tag-stripped verse
        database.execSQL("update tmp set weight = (select (length(" + buildStripTagsSql() + ")-length(replace(" + buildStripTagsSql() + ", lower(?),'')))/length(lower(?)) from b_texts T1 where T1._id=db_id)",
                new Object[]{searchText, searchText});

        // Only the row with _id 1, the first one inserted into the fresh table, keeps the search
        // text. That is the reserved reference row when there is one, otherwise the first text
        // match; getSearchText reads it back.
        database.execSQL("update tmp set search_text = ?" + " WHERE _id = '" + 1 + "';", new Object[]{searchText});

        // reserved rows always come first
        database.execSQL("update tmp set weight = '" + 100500 + "' WHERE reserved = '" + 1 + "';");
        // Setting testament_id and the sort keys to -1 puts reserved rows first under the
        // ascending sort, and the testament_id of -1 lets every filter below keep them.
        database.execSQL("update tmp set testament_id = '" + -1 + "' WHERE reserved = '" + 1 + "';");
        database.execSQL("update tmp set book_order_id = '" + -1 + "' WHERE reserved = '" + 1 + "';");
        database.execSQL("update tmp set order_id = '" + -1 + "' WHERE reserved = '" + 1 + "';");

        long currentId = main.appState.recUid;

        String condition = "";
        // When main.currentMode is 3, the parent of the current record is used for the parent_id
        // filter instead of the record itself.
        if (main.currentMode == 3)
            currentId = getParentId(main.appState.recUid);

        // Only the first selected option applies: testament_id 1, then testament_id 2, then the
        // current parent_id. With none selected, all rows are returned.
        if (AppSettings.searchOptionsOldTestamentSelected) {
            condition = " WHERE testament_id = '" + '1' + "' OR testament_id = '" + "-1" + "' ";
        } else if (AppSettings.searchOptionsNewTestamentSelected) {
            condition = " WHERE testament_id = '" + '2' + "' OR testament_id = '" + "-1" + "' ";
        } else if (AppSettings.searchOptionsCurrentSelected) // restrict to the current book
        {
            condition = " WHERE parent_id = '" + currentId + "' OR testament_id = '" + "-1" + "' ";
        }


        // The cursor over tmp stays open and is returned, so the caller must close it.
        // sortTypeSearch 0 sorts by testament_id, book_order_id and order_id; any other value
        // sorts by weight, highest first.
        cursor = database.rawQuery("SELECT _id, db_id, parent_id, level, book, chapter, text, verse FROM tmp " + condition

                        + (AppSettings.sortTypeSearch == 0
                        ? "ORDER BY testament_id, book_order_id, order_id ASC;"
                        : "ORDER BY weight DESC;"),
                null);

        database.rawQuery("PRAGMA journal_mode = ON", null).close();

        long timeEnd = System.currentTimeMillis();

        Log.e("102500", "overallTime: " + (timeEnd - timeOverall));

        return cursor;
    }

    /**
     * Maps a tmp row back to the id it was built from: a b_texts id for a text match, or a book or
     * chapter title id for a reserved row. -1 means the row is missing.
     */
    public long getTmpDbId(long id) {
        Cursor cursor = null;
        long result = -1;

        cursor = database.rawQuery("SELECT db_id FROM tmp WHERE _id=" + id + ";", null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                result = cursor.getLong(0);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Builds a "book, chapter" label from a tmp row's db_id and parent_id, and returns an empty
     * string when the row is missing.
     */
    public String getReferenceLabel(long id) {
        Cursor cursor = null;
        String result = "";
        long chapterId;
        long bookId;

        cursor = database.rawQuery("SELECT db_id, parent_id FROM tmp WHERE _id=" + id + ";", null);

        chapterId = -1;
        bookId = -1;

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                chapterId = cursor.getLong(0);
                bookId = cursor.getLong(1);
            }

            cursor.close();
        }

        if (chapterId != -1 && bookId != -1) {
            // db_id is the chapter title and parent_id is its book, so the label reads "book,
            // chapter".
            result = getTitle(bookId).name + ", " + getTitle(chapterId).name;
        }

        return result;
    }

    /**
     * Returns the search text stored on a tmp row, or an empty string when no row carries one.
     */
    public String getSearchText() {
        Cursor cursor = null;
        String text = "";

        cursor = database.rawQuery("SELECT search_text FROM tmp WHERE search_text not null;", null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                text = cursor.getString(0);
            }

            cursor.close();
        }

        return text;
    }

}
