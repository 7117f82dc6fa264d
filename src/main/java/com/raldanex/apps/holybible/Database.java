/*
 * Keeps the app's per-user annotations in one SQLite file: bookmarks, notes, verse colors and
 * read-progress rows, each keyed by a bible id, a record id and, for the first three, a zero-based
 * verse number, where -1 marks an entry for the whole record rather than one verse. initialize
 * sets the directory and has the helper prepare the file, and every later method first calls
 * ensureOpen and falls back to a default result when the handle is still null. SQL and state
 * errors are caught and turned into defaults rather than thrown, and most writes run inside a
 * transaction that is marked successful and ended even when the statement failed. Display names
 * for stored rows and the record tree used by setRead come from main.database, so that object must
 * be usable before any add or setRead call.
 */
package com.raldanex.apps.holybible;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds a single SQLiteDatabase handle that is opened lazily by ensureOpen and released by
 * closeDatabase or deleteDatabaseFile.
 */
public class Database {
    /**
     * Performs the actual file preparation, open, open-check and close operations on behalf of
     * this class.
     */
    private DatabaseHelper helper = new DatabaseHelper();
    /**
     * Null until ensureOpen succeeds; every query method checks it after calling ensureOpen and
     * returns its default when it is still null.
     */
    private SQLiteDatabase db = null;
    /**
     * Passed unchanged to the helper's ensureDatabase call in initialize.
     */
    private int version = 0;
    /**
     * Same name used by exportDatabase as its hard-coded source, by ensureOpen when opening and by
     * deleteDatabaseFile when removing the file.
     */
    private String fileName = "label_v2";
    /**
     * Set from AppConstants.databasePath in initialize; ensureOpen and deleteDatabaseFile read it,
     * so initialize has to run before them.
     */
    private String dbDir = "";

    /**
     * Result of the single-row lookups getNote, getBookmark and getColorEntry; both fields stay 0
     * when the row is missing or the handle could not be opened, so callers cannot tell "not
     * found" from record 0, verse 0.
     */
    public class VerseRef {
        long recId;
        long verseNum;
    }

    /**
     * Copies the label database file into the given directory under the given name; false when
     * the name is null, the file is missing or the copy fails.
     */
    public static boolean exportDatabase(String databaseDirectory,
            String exportedName) {

        // A null name is rejected before any file is touched, so no destination file is created in
        // that case.
        if (exportedName == null) return false;

        // The source path is built from the app's database directory and the fixed name,
        // independent of the instance fields, which is why this method can be static.
        String storageDir = AppConstants.databasePath;
        String databaseName = "label_v2";

        // No separator is inserted between directory and name here, unlike dstFile below, which
        // joins with "/".
        String srcFile = storageDir + databaseName;
        String dstFile = databaseDirectory + "/" + exportedName;

        File sourceFile = new File(srcFile);

        if (!sourceFile.exists()) {
            return false;
        }

        // Any existing file at the destination is removed first so the copy starts from an empty
        // file; failures of delete or createNewFile are ignored and only the copy's IOException
        // changes the result.
        File destFile = new File(dstFile);
        if (destFile.exists()) {
            try {
                destFile.delete();
            } catch (Exception e) {
            }
        }
        try {
            destFile.createNewFile();
        } catch (IOException e) {
        }

        if (sourceFile.exists()) {
            try {
                BufferedOutputStream os = new BufferedOutputStream(
                        new FileOutputStream(destFile));
                BufferedInputStream is = new BufferedInputStream(
                        new FileInputStream(sourceFile));

                // Each pass allocates a buffer sized to what available() reports and writes
                // exactly the number of bytes read returned, repeating until available() reports
                // zero.
                byte[] buf;
                while (is.available() > 0) {
                    buf = new byte[is.available()];
                    os.write(buf, 0, is.read(buf));
                }

                is.close();
                os.close();
            } catch (IOException ex) {
                return false;
            }
        }

        return true;
    }

    /**
     * Verifies the schema by selecting the expected column list from bookmark, note, color and
     * read in that order; a missing table or column raises SQLiteException, which sets the result
     * false and skips the remaining probes, so true means every probe query ran.
     */
    private boolean hasAllTables() {
        ensureOpen();

        if (db == null) {
            return false;
        }

        if (!db.isOpen()) {
            return false;
        }

        // Starts false so an unopened handle or a failed first probe both leave the answer
        // negative; each later block runs only if all earlier probes passed.
        boolean allPresent = false;
        try {
            // This column order is also the positional layout that getNote, getBookmark and
            // getColorEntry rely on when they read SELECT * results by index.
            String query = "SELECT _id, _id_bible, _id_rec, _id_parent, _verse_num, parent, current, verse_text, time, reserved_1, reserved_2, reserved_3, reserved_4 FROM 'bookmark'";
            Cursor c = db.rawQuery(query, null);
            if (c != null) {
                c.close();
                allPresent = true;
            }
        } catch (SQLiteException e) {
            allPresent = false;
        } catch (IllegalStateException e) {
            allPresent = false;
        }

        if (allPresent) {
            try {
                String query = "SELECT _id, _id_bible, _id_rec, _id_parent, _verse_num, parent, current, note_text, verse_text, time, reserved_1, reserved_2, reserved_3, reserved_4 FROM 'note'";
                Cursor c = db.rawQuery(query, null);
                if (c != null) {
                    c.close();
                    allPresent = true;
                }
            } catch (SQLiteException e) {
                allPresent = false;
            } catch (IllegalStateException e) {
                allPresent = false;
            }
        }

        if (allPresent) {
            try {
                String query = "SELECT _id, _id_bible, _id_rec, _id_parent, _verse_num, parent, current, verse_text, time, color reserved_1, reserved_2, reserved_3, reserved_4 FROM 'color'";
                Cursor c = db.rawQuery(query, null);
                if (c != null) {
                    c.close();
                    allPresent = true;
                }
            } catch (SQLiteException e) {
                allPresent = false;
            } catch (IllegalStateException e) {
                allPresent = false;
            }
        }

        if (allPresent) {
            try {
                String query = "SELECT _id, _id_bible, _id_rec, _id_parent, level, time FROM 'read'";
                Cursor c = db.rawQuery(query, null);
                if (c != null) {
                    c.close();
                    allPresent = true;
                }
            } catch (SQLiteException e) {
                allPresent = false;
            } catch (IllegalStateException e) {
                allPresent = false;
            }
        }

        return allPresent;
    }

    /**
     * Looks up a note by its primary key and returns where it points, read from column 2 (_id_rec)
     * and column 4 (_verse_num) of the table's positional layout.
     */
    public VerseRef getNote(long noteID) {
        VerseRef vid = new VerseRef();

        ensureOpen();

        if (db == null) {
            return vid;
        }

        Cursor c;

        c = null;
        try {
            c = db.rawQuery("SELECT * FROM 'note' WHERE _id=" + noteID, null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        // When the query failed, c is null and the empty VerseRef is returned; when no row
        // matches, the count check leaves the fields at 0.
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                c.getLong(0);
                c.getLong(1);
                // The remaining getLong and getString calls read values that are discarded; only
                // recId and verseNum are kept.
                vid.recId = c.getLong(2);
                vid.verseNum = c.getLong(4); // _verse_num
                c.getString(5); // parent
                c.getString(6); // current
                c.getString(7); // note_text
                c.getString(8); // verse_text
                c.getLong(9); // time
            }
            c.close();
        }

        return vid;
    }

    /**
     * True when at least one note row exists for the exact bible, record and verse; pass -1 as
     * verseID to ask about a whole-record note.
     */
    public boolean hasNote(long bibleID, long recordID, long verseID) {
        ensureOpen();

        if (db == null) {
            return false;
        }

        boolean found = false;
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT _id FROM 'note' WHERE _id_bible=" + bibleID
                            + " AND _id_rec=" + recordID + " AND _verse_num="
                            + verseID, null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                found = true;
            }
            c.close();
        }

        return found;
    }

    /**
     * Builds a per-verse array of note texts for one record, indexed by zero-based verse number,
     * with null for verses that have no note.
     */
    public String[] getNoteTexts(long bibleID, long recordID, int numVerses) {
        // A non-positive verse count yields null rather than an empty array, so callers must
        // handle null.
        if (numVerses <= 0) return null;

        String[] texts = new String[numVerses];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = null;
        }

        ensureOpen();

        if (db == null) {
            return texts;
        }

        // Whole-record notes (_verse_num -1) are excluded because they have no slot in the
        // per-verse array.
        try {
            Cursor c = db.rawQuery(
                    "SELECT _verse_num, note_text FROM 'note' WHERE _id_bible="
                            + bibleID + " AND _id_rec=" + recordID
                            + " AND _verse_num<>-1", null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getCount(); i++) {
                        // Each row's verse number is used directly as the index; for example a
                        // note stored with _verse_num 2 lands in texts[2], the third verse.
                        texts[c.getInt(0)] = c.getString(1);
                        c.moveToNext();
                    }
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return texts;
    }

    /**
     * Returns the percentage of read rows at level 2 or 3 for a bible, using num as the total to
     * divide by.
     */
    public float getReadProgress(long bibleID, int num) {
        ensureOpen();

        if (db == null) {
            return 0.0f;
        }

        float progress = 0.0f;
        try {
            Cursor c = db.rawQuery(
                    "SELECT _id FROM 'read' WHERE _id_bible=" + bibleID
                            + " AND (level=3 OR level=2)", null);
            if (c != null) {
                long count = c.getCount();
                if (count > 0) {
                    // Counts are multiplied by 100 before the float division; for example 30 rows
                    // with num 1189 give 3000 / 1189, about 2.52 percent.
                    progress = ((float) (count * 100)) / num;
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return progress;
    }

    /**
     * Returns the percentage of read rows whose parent is parentID, relative to num children, or 0
     * when there are no rows or num is not positive.
     */
    public float getChildReadProgress(long bibleID, long parentID, int num) {
        ensureOpen();

        if (db == null) {
            return 0.0f;
        }

        float progress = 0.0f;
        try {
            Cursor c = db.rawQuery("SELECT _id_rec, _id_parent FROM 'read' WHERE _id_bible="
                    + bibleID + " AND _id_parent=" + parentID, null);
            if (c != null) {
                // The num > 0 check keeps a zero or negative total from producing a division
                // result; for example 3 read children of num 12 give 300 / 12 = 25.0.
                if (c.getCount() > 0 && num > 0) {
                    progress = ((float) (100 * c.getCount())) / num;
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return progress;
    }

    /**
     * True when any read row exists for the record in this bible, regardless of its level; setRead
     * relies on this to test ancestors and their children.
     */
    public boolean isRead(long bibleID, long titleID) {
        ensureOpen();

        if (db == null) {
            return false;
        }
        // Returns false when ensureOpen ran but the helper still reports the handle as closed.
        if (!isDatabaseOpen()) {
            return false;
        }

        boolean read = false;
        try {
            Cursor c = db.rawQuery(
                    "SELECT _id" + " FROM 'read' WHERE _id_bible=" + bibleID
                            + " AND _id_rec=" + titleID, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    read = true;
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return read;
    }

    /**
     * Counts read rows at level 2 or 3 for a bible; numTitles does not affect the result, and 0 is
     * returned when the handle or query is unavailable.
     */
    public int getReadCount(long bibleID, int numTitles) {
        ensureOpen();

        if (db == null) {
            return 0;
        }

        Cursor c = null;
        int nRead = 0;
        try {
            c = db.rawQuery(
                    "SELECT _id" + " FROM 'read' WHERE _id_bible=" + bibleID
                            + " AND (level=3 OR level=2)", null);
            if (c != null) {
                nRead = c.getCount();
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return nRead;
    }

    /**
     * Counts read rows whose parent is parentID; numTitles does not affect the result.
     */
    public int getChildReadCount(long bibleID, long parentID, int numTitles) {
        ensureOpen();

        if (db == null) {
            return 0;
        }

        Cursor c = null;
        int nRead = 0;
        try {
            c = db.rawQuery(
                    "SELECT _id_rec, _id_parent FROM 'read' WHERE _id_bible="
                            + bibleID + " AND _id_parent=" + parentID, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    nRead = c.getCount();
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return nRead;
    }

    /**
     * Must be called before the other methods: it fixes the directory used for opening, asks the
     * helper to prepare the file, then opens it through hasAllTables and reports whether all four
     * tables answer their probe queries.
     */
    public boolean initialize(Context context) {
        dbDir = AppConstants.databasePath;

        helper.ensureDatabase(context, fileName, dbDir, fileName, version);
        return hasAllTables();
    }

    /**
     * Delegates to the helper, which is given the current handle, so a null handle is passed
     * through as is.
     */
    public boolean isDatabaseOpen() {
        return helper.isDatabaseOpen(db);
    }

    /**
     * Returns true only when this call newly opened the handle; false covers both "already open"
     * and "open failed", which is why callers ignore the result and test db for null instead.
     */
    public boolean ensureOpen() {
        if (isDatabaseOpen()) {
            return false;
        }
        db = helper.openDatabase(db, dbDir, fileName);
        if (db == null) {
            return false;
        }
        return true;
    }

    /**
     * Stores a bookmark for a verse or, with verseID -1, for a whole record, together with display
     * text copied from the title tree so the bookmark list can be shown without consulting that
     * tree again.
     */
    public void addBookmark(long bibleID, long recordID, long verseID,
            String verseText) {
        ensureOpen();

        if (db == null) {
            return;
        }

        // The record's node supplies its own name and parent id, and the parent's node supplies
        // the name stored in the parent column.
        BibleDatabase.TitleNode item = main.database.getTitle(recordID);
        BibleDatabase.TitleNode parent = main.database.getTitle(item.parentId);

        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("_id_bible", bibleID);
        values.put("_id_rec", recordID);
        values.put("_id_parent", item.parentId);
        values.put("_verse_num", verseID);
        values.put("time", System.currentTimeMillis());
        values.put("parent", parent.name);
        // Verse numbers are zero-based in storage but shown one-based; for example verseID 4 in a
        // record named "Ruth 1" becomes "Ruth 1:5", while -1 stores just "Ruth 1".
        values.put("current", (verseID != -1) ? item.name + ":" + (verseID + 1)
                : item.name);
        if (verseText != null) {
            values.put("verse_text", verseText);
        }
        // CONFLICT_IGNORE makes an insert that violates a table constraint leave the existing row
        // unchanged instead of failing.
        try {
            db.insertWithOnConflict("bookmark", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        // Marking the transaction successful before ending it is what commits the insert.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores a highlight color for a verse with the same display fields as a bookmark.
     */
    public void addColor(long bibleID, long recordID, long verseID, int color,
            String verseText) {
        ensureOpen();

        if (db == null) {
            return;
        }

        BibleDatabase.TitleNode item = main.database.getTitle(recordID);
        BibleDatabase.TitleNode parent = main.database.getTitle(item.parentId);

        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("_id_bible", bibleID);
        values.put("_id_rec", recordID);
        values.put("_id_parent", item.parentId);
        values.put("_verse_num", verseID);
        values.put("time", System.currentTimeMillis());
        values.put("parent", parent.name);
        // Unlike bookmarks and notes, the verse suffix is always appended, so a verseID of -1
        // produces "name:0".
        values.put("current", item.name + ":" + (verseID + 1));
        values.put("color", color);
        if (verseText != null) {
            values.put("verse_text", verseText);
        }
        try {
            db.insertWithOnConflict("color", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores a note for a verse or, with verseID -1, for a whole record; flagged notes get
     * reserved_1 set to 1, which isNoteFlagged reads back.
     */
    public void addNote(long bibleID, long recordID, long verseID,
            String note, String verseText, boolean flagged) {
        ensureOpen();

        if (db == null) {
            return;
        }

        BibleDatabase.TitleNode item = main.database.getTitle(recordID);
        BibleDatabase.TitleNode parent = main.database.getTitle(item.parentId);

        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("_id_bible", bibleID);
        values.put("_id_rec", recordID);
        values.put("_id_parent", item.parentId);
        values.put("_verse_num", verseID);
        values.put("time", System.currentTimeMillis());
        values.put("parent", parent.name);
        if (flagged) {
            values.put("reserved_1", 1);
        }
        values.put("current",
                (verseID != -1) ? item.name + ":" + (verseID + 1) : item.name);
        // The verse text is stored only for verse-level notes; whole-record notes keep verse_text
        // unset even when text is passed.
        if (verseID != -1 && verseText != null) {
            values.put("verse_text", verseText);
        }
        values.put("note_text", note);
        try {
            db.insertWithOnConflict("note", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Marks or unmarks a record as read, applies the same change to its children and
     * grandchildren, then walks up the ancestors so each parent's read row matches whether all of
     * its children are read.
     */
    public void setRead(boolean read, long bibleID, long recordID) {
        ArrayList<BibleDatabase.TitleNode> items = new ArrayList<BibleDatabase.TitleNode>();

        ensureOpen();

        if (db == null) {
            return;
        }

        // The starting level comes from main.currentMode, with mode 3 stored as level 2; children
        // get level + 1 and grandchildren level + 2, so a level-2 record yields rows at levels 2,
        // 3 and 4.
        int level = main.currentMode;
        if (level == 3) {
            level = 2;
        }
        // The record itself is collected first, then each child followed by that child's own
        // children, so items lists all three levels in tree order.
        BibleDatabase.TitleNode item = main.database.getTitle(recordID);
        item.level = level;
        items.add(item);

        BibleDatabase.TitleNode[] titleList = main.database.getChildNodes(recordID);
        if (titleList != null) {
            for (int i = 0; i < titleList.length; i++) {
                titleList[i].level = level + 1;
                items.add(titleList[i]);
                BibleDatabase.TitleNode[] pericopeList = main.database
                        .getChildNodes(titleList[i].id);
                if (pericopeList != null) {
                    for (int j = 0; j < pericopeList.length; j++) {
                        pericopeList[j].level = level + 2;
                        items.add(pericopeList[j]);
                    }
                }
            }
        }

        // Unmarking deletes the read row of every collected node, while marking inserts one row
        // per node; both paths share the commit below.
        if (!read) {
            db.beginTransaction();
            for (int i = 0; i < items.size(); i++) {
                try {
                    db.execSQL("DELETE FROM 'read' WHERE _id_bible="
                            + Long.toString(bibleID) + " AND _id_rec="
                            + Long.toString(items.get(i).id));
                } catch (SQLiteException e) {
                } catch (IllegalStateException e) {
                }
            }
        } else {
            db.beginTransaction();
            // One ContentValues object is reused for every node; each put overwrites the same
            // keys, so every insert carries only the current node's values.
            ContentValues values = new ContentValues();
            values.put("_id_bible", bibleID);
            for (int i = 0; i < items.size(); i++) {
                values.put("_id_rec", items.get(i).id);
                values.put("_id_parent", items.get(i).parentId);
                values.put("level", items.get(i).level);
                values.put("time", System.currentTimeMillis());
                try {
                    db.insertWithOnConflict("read", null, values,
                            SQLiteDatabase.CONFLICT_IGNORE);
                } catch (SQLiteException e) {
                } catch (IllegalStateException e) {
                }
            }
        }
        // Both the delete and the insert loops are committed here in a single transaction.
        db.setTransactionSuccessful();
        db.endTransaction();

        // getParentId returning -1 ends the walk at the root; each step moves one level up, so
        // level is decremented to match the ancestor's depth.
        while ((recordID = main.database.getParentId(recordID)) != -1) {
            // For example, starting at level 2, the first parent visited is written with level 1.
            level--;
            boolean isItemRead = isRead(bibleID, recordID);
            BibleDatabase.TitleNode[] list = main.database.getChildNodes(recordID);
            int numChildren = list.length;
            int numChildrenRead = 0;
            for (int i = 0; i < numChildren; i++) {
                if (isRead(bibleID, list[i].id)) {
                    numChildrenRead++;
                }
            }

            // An unread ancestor whose children are all read gets its own read row; for example,
            // marking the last of 3 children read gives numChildrenRead 3 of 3 and inserts the
            // parent.
            if (!isItemRead && numChildrenRead == numChildren) {
                item = main.database.getTitle(recordID);
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("_id_bible", bibleID);
                values.put("_id_rec", recordID);
                values.put("_id_parent", item.parentId);
                values.put("level", level);
                values.put("time", System.currentTimeMillis());
                try {
                    db.insertWithOnConflict("read", null, values,
                            SQLiteDatabase.CONFLICT_IGNORE);
                } catch (SQLiteException e) {
                } catch (IllegalStateException e) {
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } else if (isItemRead && numChildrenRead != numChildren) {
                db.beginTransaction();
                try {
                    db.execSQL("DELETE FROM 'read' WHERE _id_bible="
                            + Long.toString(bibleID) + " AND _id_rec="
                            + Long.toString(recordID));
                } catch (SQLiteException e) {
                } catch (IllegalStateException e) {
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Inserts one read row per ChapterInfo in a single transaction, keeping each record's own id,
     * parent and level; returns false when the handle is missing or a statement throws.
     */
    public boolean addReadRecords(ChapterInfo[] records, long bibleID) {
        ensureOpen();

        if (db == null) {
            return false;
        }

        try {
            db.beginTransaction();

            for (int i = 0; i < records.length; i++) {
                ContentValues values = new ContentValues();
                values.put("_id_bible", bibleID);
                values.put("_id_rec", records[i].id);
                values.put("_id_parent", records[i].parentId);
                values.put("level", records[i].level);
                values.put("time", System.currentTimeMillis());
                // Duplicate rows that violate a constraint are skipped by CONFLICT_IGNORE rather
                // than aborting the batch.
                db.insertWithOnConflict("read", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLiteException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }

        return true;
    }

    /**
     * The helper's return value replaces the handle, so after this call db is whatever the helper
     * hands back and ensureOpen decides from that whether to reopen.
     */
    public void closeDatabase() {
        db = helper.closeDatabase(db);
    }

    /**
     * Removes every bookmark, note, color and read row for one bible in one transaction; each
     * delete has its own catch so a failure in one table does not stop the others.
     */
    public void deleteBible(long bibleID) {
        ensureOpen();

        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM 'bookmark' WHERE _id_bible="
                    + Long.toString(bibleID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        try {
            db.execSQL("DELETE FROM 'note' WHERE _id_bible="
                    + Long.toString(bibleID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        try {
            db.execSQL("DELETE FROM 'color' WHERE _id_bible="
                    + Long.toString(bibleID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        try {
            db.execSQL("DELETE FROM 'read' WHERE _id_bible="
                    + Long.toString(bibleID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes bookmarks matching the exact bible, record and verse triple; -1 targets the
     * whole-record bookmark only.
     */
    public void deleteBookmark(long bibleID, long recordID, long verseID) {
        ensureOpen();

        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM 'bookmark' WHERE _id_bible="
                    + Long.toString(bibleID) + " AND _id_rec="
                    + Long.toString(recordID) + " AND _verse_num="
                    + Long.toString(verseID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes a single bookmark by the primary key returned in the cursor from getBookmarkCursor
     * or by getLatestBookmarkId.
     */
    public void deleteBookmarkById(long bookmarkID) {
        ensureOpen();

        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM 'bookmark' WHERE _id="
                    + Long.toString(bookmarkID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes the color rows for one exact bible, record and verse triple.
     */
    public void deleteColor(long bibleID, long recordID, long verseID) {
        ensureOpen();

        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM 'color' WHERE _id_bible="
                    + Long.toString(bibleID) + " AND _id_rec="
                    + Long.toString(recordID) + " AND _verse_num="
                    + Long.toString(verseID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes a single color row by its primary key, as listed in getColorCursor.
     */
    public void deleteColorById(long colorID) {
        ensureOpen();

        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM 'color' WHERE _id="
                    + Long.toString(colorID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Closes the handle first so the file is not held open while it is deleted; the delete result
     * is not checked.
     */
    public void deleteDatabaseFile() {
        closeDatabase();
        File file = new File(dbDir, fileName);
        file.delete();
    }

    /**
     * Deletes notes matching the exact bible, record and verse triple.
     */
    public void deleteNote(long bibleID, long recordID, long verseID) {
        ensureOpen();

        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM 'note' WHERE _id_bible="
                    + Long.toString(bibleID) + " AND _id_rec="
                    + Long.toString(recordID) + " AND _verse_num="
                    + Long.toString(verseID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes a single note by its primary key, as listed in getNoteCursor.
     */
    public void deleteNoteById(long noteID) {
        ensureOpen();

        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM 'note' WHERE _id=" + Long.toString(noteID));
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns bookmarks for one bible, newest first, for list display; the caller owns the cursor
     * and must close it, and null means the handle or query failed.
     */
    public Cursor getBookmarkCursor(long bibleID) {
        ensureOpen();

        if (db == null) {
            return null;
        }

        Cursor c = null;

        try {
            c = db.rawQuery(
                    "SELECT _id,_id_rec,parent,current,_verse_num,verse_text FROM 'bookmark' "
                            + "WHERE _id_bible=" + bibleID + " ORDER BY time DESC",
                    null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return c;
    }

    /**
     * Same positional read as getNote, keeping _id_rec from column 2 and _verse_num from column 4
     * of the bookmark table.
     */
    public VerseRef getBookmark(long bookmarkID) {
        VerseRef vid = new VerseRef();

        ensureOpen();

        if (db == null) {
            return vid;
        }

        Cursor c;

        c = null;
        try {
            c = db.rawQuery("SELECT * FROM 'bookmark' WHERE _id=" + bookmarkID,
                    null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                c.getLong(0);
                c.getLong(1);
                vid.recId = c.getLong(2);
                vid.verseNum = c.getLong(4); // _verse_num
                c.getString(5); // parent
                c.getString(6); // current
                c.getString(7); // verse_text
                c.getLong(8); // time
            }
            c.close();
        }

        return vid;
    }

    /**
     * True when a bookmark exists for the exact bible, record and verse; pass -1 to check for a
     * whole-record bookmark.
     */
    public boolean hasBookmark(long bibleID, long recordID, long verseID) {
        ensureOpen();

        if (db == null) {
            return false;
        }

        boolean found = false;
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT _id FROM 'bookmark' WHERE _id_bible=" + bibleID
                            + " AND _id_rec=" + recordID + " AND _verse_num="
                            + verseID, null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                found = true;
            }
            c.close();
        }

        return found;
    }

    /**
     * Returns one flag per zero-based verse of a record, true where a verse-level bookmark exists;
     * non-positive counts yield null.
     */
    public boolean[] getBookmarkedVerses(long bibleID, long recordID, int numVerses) {
        if (numVerses <= 0) return null;

        boolean[] bookmarked = new boolean[numVerses];
        for (int i = 0; i < bookmarked.length; i++) {
            bookmarked[i] = false;
        }

        ensureOpen();

        if (db == null) {
            return bookmarked;
        }

        try {
            Cursor c = db.rawQuery(
                    "SELECT _verse_num FROM 'bookmark' WHERE _id_bible="
                            + bibleID + " AND _id_rec=" + recordID
                            + " AND _verse_num<>-1", null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getCount(); i++) {
                        // The stored verse number selects the slot; for example a bookmark with
                        // _verse_num 0 sets the first flag.
                        bookmarked[c.getInt(0)] = true;
                        c.moveToNext();
                    }
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return bookmarked;
    }

    /**
     * Counts read rows at exactly level 2 for a bible.
     */
    public long getReadRootCount(long bibleID) {
        ensureOpen();

        if (db == null) {
            // -1 distinguishes an unavailable handle from a failed query or an empty result, which
            // both give 0.
            return -1;
        }

        Cursor c = null;
        long readCount = 0;
        try {
            c = db.rawQuery("SELECT _id FROM 'read' WHERE _id_bible=" + bibleID
                    + " AND level=2", null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            readCount = c.getCount();
            c.close();
        }

        return readCount;
    }

    /**
     * Returns the stored color for one verse, or 0 when no row exists or the lookup fails, so 0
     * also serves as "no color".
     */
    public int getColor(long bibleID, long recordID, long verseID) {
        ensureOpen();

        if (db == null) {
            return 0;
        }

        int color = 0;
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT color FROM 'color' WHERE _id_bible=" + bibleID
                            + " AND _id_rec=" + recordID + " AND _verse_num="
                            + verseID, null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                color = c.getInt(0);
            }
            c.close();
        }

        return color;
    }

    /**
     * Returns color rows for one bible, newest first; the caller owns and must close the cursor,
     * and null means failure.
     */
    public Cursor getColorCursor(long bibleID) {
        ensureOpen();

        if (db == null) {
            return null;
        }

        Cursor c = null;

        try {
            c = db.rawQuery(
                    "SELECT _id,parent,current,_verse_num,verse_text,color FROM 'color' "
                            + "WHERE _id_bible=" + bibleID + " ORDER BY time DESC",
                    null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return c;
    }

    /**
     * Same positional read as getNote, keeping _id_rec from column 2 and _verse_num from column 4
     * of the color table.
     */
    public VerseRef getColorEntry(long colorID) {
        VerseRef vid = new VerseRef();

        ensureOpen();

        if (db == null) {
            return vid;
        }

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM 'color' WHERE _id=" + colorID, null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                c.getLong(0);
                c.getLong(1);
                vid.recId = c.getLong(2);
                vid.verseNum = c.getLong(4); // _verse_num
                c.getString(5); // parent
                c.getString(6); // current
                c.getString(7); // verse_text
                c.getLong(8); // time
                c.getInt(9); // color
            }
            c.close();
        }

        return vid;
    }

    /**
     * Returns one color per zero-based verse of a record, with 0 for verses that have no color
     * row; non-positive counts yield null.
     */
    public int[] getVerseColors(long bibleID, long recordID, int numVerses) {
        if (numVerses <= 0) return null;

        int[] colors = new int[numVerses];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0;
        }

        ensureOpen();

        if (db == null) {
            return colors;
        }

        try {
            Cursor c = db.rawQuery(
                    "SELECT _verse_num, color FROM 'color' WHERE _id_bible="
                            + bibleID + " AND _id_rec=" + recordID
                            + " AND _verse_num<>-1", null);
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    for (int i = 0; i < c.getCount(); i++) {
                        // Each row writes its color at its verse index; when several rows share a
                        // verse, the last one returned by the cursor wins.
                        colors[c.getInt(0)] = c.getInt(1);
                        c.moveToNext();
                    }
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return colors;
    }

    /**
     * Returns the time of the oldest level-2 read row for a bible, or -1 when there is none or the
     * handle is unavailable.
     */
    public long getEarliestReadTime(long bibleID) {
        ensureOpen();

        if (db == null) {
            return -1;
        }

        long firstRead = -1;
        Cursor c = null;
        try {
            // Ordering ascending by time puts the minimum first, so only the first row is read.
            c = db.rawQuery(
                    "SELECT time FROM 'read' WHERE _id_bible=" + bibleID
                            + " AND level=2 ORDER BY time", null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                firstRead = c.getLong(0);
            }
            c.close();
        }

        return firstRead;
    }

    /**
     * Returns the primary key of the most recently added bookmark for a bible, or -1 when there
     * are none.
     */
    public long getLatestBookmarkId(long bibleID) {
        ensureOpen();

        if (db == null) {
            return -1;
        }

        long id = -1;
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT _id FROM 'bookmark' WHERE _id_bible=" + bibleID
                            + " ORDER BY time DESC", null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getLong(0);
            }
            c.close();
        }

        return id;
    }

    /**
     * Marks each headline under parentID as read, noted or bookmarked by collecting matching
     * record ids from three tables and comparing them with each item's headlineId; flags are only
     * ever set to true, and the same array is returned, mutated in place.
     */
    public HeadlineItem[] applyReadFlags(HeadlineItem[] items, long bibleID,
            long parentID) {
        if (items == null) {
            return items;
        }

        if (items.length == 0) {
            return items;
        }

        ensureOpen();

        if (db == null) {
            return items;
        }

        // Only whole-record bookmarks and notes (_verse_num -1) count toward a headline's flag,
        // while read rows count at any level.
        long[] bookmarkIDs = null;
        try {
            Cursor c = db
                    .rawQuery(
                            "SELECT _id_rec FROM 'bookmark' WHERE _id_bible="
                                    + bibleID + " AND _id_parent=" + parentID
                                    + " AND _verse_num=-1", null);
            if (c != null) {
                if (c.getCount() > 0) {
                    int i = 0;
                    long id;
                    c.moveToFirst();
                    bookmarkIDs = new long[c.getCount()];
                    for (i = 0; i < c.getCount(); i++) {
                        id = c.getLong(0);
                        bookmarkIDs[i] = id;
                        c.moveToNext();
                    }
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        long[] noteIDs = null;
        try {
            Cursor c = db
                    .rawQuery(
                            "SELECT _id_rec FROM 'note' WHERE _id_bible="
                                    + bibleID + " AND _id_parent=" + parentID
                                    + " AND _verse_num=-1", null);
            if (c != null) {
                if (c.getCount() > 0) {
                    int i = 0;
                    long id;
                    c.moveToFirst();
                    noteIDs = new long[c.getCount()];
                    for (i = 0; i < c.getCount(); i++) {
                        id = c.getLong(0);
                        noteIDs[i] = id;
                        c.moveToNext();
                    }
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        // Each id list stays null when its query fails or returns nothing, and the matching loop
        // below skips null lists.
        long[] readIDs = null;
        try {
            Cursor c = db.rawQuery(
                    "SELECT _id_rec FROM 'read' WHERE _id_bible=" + bibleID
                            + " AND _id_parent=" + parentID, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    int i = 0;
                    long id;
                    c.moveToFirst();
                    readIDs = new long[c.getCount()];
                    for (i = 0; i < c.getCount(); i++) {
                        id = c.getLong(0);
                        readIDs[i] = id;
                        c.moveToNext();
                    }
                }
                c.close();
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        // Each item is compared with every collected id, so the cost grows with the number of
        // items times the number of rows.
        for (int j = 0; j < items.length; j++) {
            if (readIDs != null) {
                for (int k = 0; k < readIDs.length; k++) {
                    if (items[j].headlineId == readIDs[k]) {
                        items[j].isRead = true;
                        break;
                    }
                }
            }
            if (noteIDs != null) {
                for (int k = 0; k < noteIDs.length; k++) {
                    if (items[j].headlineId == noteIDs[k]) {
                        items[j].hasNote = true;
                        break;
                    }
                }
            }
            if (bookmarkIDs != null) {
                for (int k = 0; k < bookmarkIDs.length; k++) {
                    if (items[j].headlineId == bookmarkIDs[k]) {
                        items[j].hasBookmark = true;
                        break;
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns the first matching note text for the exact bible, record and verse, or null when
     * there is none.
     */
    public String getNoteText(long bibleID, long recordID, long verseID) {
        ensureOpen();

        if (db == null) {
            return null;
        }

        String note = null;
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT note_text FROM 'note' WHERE _id_bible=" + bibleID
                            + " AND _id_rec=" + recordID + " AND _verse_num="
                            + verseID, null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                note = c.getString(0);
            }
            c.close();
        }

        return note;
    }

    /**
     * Reads reserved_1 of the first matching note; addNote writes 1 there for flagged notes, and
     * any other value reads as unflagged.
     */
    public boolean isNoteFlagged(long bibleID, long recordID, long verseID) {
        ensureOpen();

        if (db == null) {
            return false;
        }

        boolean flagged = false;
        Cursor c = null;
        try {
            c = db.rawQuery(
                    "SELECT reserved_1 FROM 'note' WHERE _id_bible=" + bibleID
                            + " AND _id_rec=" + recordID + " AND _verse_num="
                            + verseID, null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                if (c.getLong(0) == 1) {
                    flagged = true;
                }
            }
            c.close();
        }

        return flagged;
    }

    /**
     * Returns notes for one bible, newest first, for list display; the caller owns and must close
     * the cursor, and null means failure.
     */
    public Cursor getNoteCursor(long bibleID) {
        ensureOpen();

        if (db == null) {
            return null;
        }

        Cursor c = null;

        try {
            c = db.rawQuery(
                    "SELECT _id,parent,current,_verse_num,note_text,verse_text FROM 'note' "
                            + "WHERE _id_bible=" + bibleID + " ORDER BY time DESC",
                    null);
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        }

        return c;
    }
}
