/*
 * Checks ensureDatabase against the packaged label_v2 in a folder under the app's files directory.
 * It copies the file when it is missing, keeps a present file whose version is at least the wanted
 * one and replaces a file whose version is below it.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper helper = new DatabaseHelper();
    private final String dir = context.getFilesDir() + "/db/";

    /**
     * Counts bookmark rows and closes the database in finally, so no check leaves a handle open.
     */
    private int bookmarkCount() {
        SQLiteDatabase db = helper.openDatabase(null, dir, "label_v2");
        assertNotNull(db);
        try {
            return db.rawQuery("SELECT * FROM bookmark", null).getCount();
        } finally {
            helper.closeDatabase(db);
        }
    }

    @Test
    public void copiesPackagedDatabaseWhenMissingOrOlder() {
        // openDatabase gives null while the file is absent.
        assertNull(helper.openDatabase(null, dir, "label_v2"));
        helper.ensureDatabase(context, "label_v2", dir, "label_v2", 0);
        assertEquals(0, bookmarkCount());

        // A present file at a version that is not below the wanted one is kept.
        SQLiteDatabase db = helper.openDatabase(null, dir, "label_v2");
        db.execSQL("INSERT INTO bookmark(_id_bible, _id_rec, _verse_num) VALUES (1, 2, 3)");
        db.setVersion(5);
        helper.closeDatabase(db);
        // Version 5 against a wanted 5 keeps the inserted row; the same file against 6 is
        // overwritten, back to the packaged empty table.
        helper.ensureDatabase(context, "label_v2", dir, "label_v2", 5);
        assertEquals(1, bookmarkCount());

        // Below it, the packaged file replaces it.
        helper.ensureDatabase(context, "label_v2", dir, "label_v2", 6);
        assertEquals(0, bookmarkCount());
    }
}
