/*
 * Exercises the translation list from launch: the first-session offer, copying the packaged sample
 * with progress, the free-space check, cancelling, deleting, settings kept across a simulated
 * restart, and version-one label data carried into label_v2 and backed up. Copies run as
 * AsyncTasks. A test either holds their background part with queueBackgroundWork and runs it by
 * hand, or lets it run and polls main.isLoading in waitForCopy. The shared click, back, label and
 * string helpers each leave time on the main looper so that posted work and layout settle.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The translation list: copying the packaged Bible, cancelling, deleting, settings, v1 data carried over and backups. */
public class LibraryTest extends AppTestCase {

    /**
     * The packaged sample's file name; sampleExists looks for it in both storage folders.
     */
    static final String SAMPLE = "sample_en.db";

    /** Free blocks on both volumes. */
    static void deviceStorage(int freeBlocks) {
        // Each volume gets 100000 blocks in all, with freeBlocks both free and available; external
        // storage is also marked mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(AppConstants.databasePath, 100000, freeBlocks, freeBlocks);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath() + "/", 100000, freeBlocks, freeBlocks);
    }

    @Test
    public void firstSessionOfferCopiesThePackagedBibleShowingProgressInItsRowThenOpensIt() throws Exception {
        Activity activity = AppStart.launch();
        // Set up before the offer is answered, so the copy it starts waits in the list instead of
        // running at once.
        List<Runnable> queued = queueBackgroundWork();
        answerOffer(DialogInterface.BUTTON_POSITIVE);
        // Runs the copy's background part on the test thread; its results go to the paused main
        // looper, and after two of those tasks the row shows its bar at 50.
        queued.get(0).run();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.runOneTask();
        looper.runOneTask();
        View row = row(activity.findViewById(R.id.bibleView), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.progressBar).getVisibility());
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress());
        // Idling delivers the remaining posts, which finish the copy and open the Bible at the
        // testament level, mode 0.
        idle();

        assertTrue(sampleExists());
        assertEquals(0, main.currentMode);
        assertEquals(Arrays.asList("Old Testament", "New Testament"), labels(activity.findViewById(R.id.headlineView)));
    }

    @Test
    public void tappingAMissingTranslationCopiesItWithoutAskingIfThereIsRoomAndAnExistingOneOpensAtOnce() throws Exception {
        Activity activity = AppStart.launch();
        answerOffer(DialogInterface.BUTTON_NEGATIVE);
        ListView list = activity.findViewById(R.id.bibleView);
        // Counted so the later copy can be shown to start without any confirmation dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // With no free blocks, tapping the missing translation only shows a toast and starts no
        // copy.
        deviceStorage(0);
        click(list, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.app_message_nofreespace)));
        assertFalse(main.isLoading);

        deviceStorage(100000);
        click(list, 0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        waitForCopy();
        assertEquals(Arrays.asList("Old Testament", "New Testament"), labels(activity.findViewById(R.id.headlineView)));

        // Back on the list at mode -1, tapping the translation that is now present opens it at
        // once, with no copy.
        back(activity);
        assertEquals(-1, main.currentMode);
        click(list, 0);
        assertFalse(main.isLoading);
        assertEquals(0, main.currentMode);
        assertEquals(Arrays.asList("Old Testament", "New Testament"), labels(activity.findViewById(R.id.headlineView)));
    }

    @Test
    public void aRunningCopyBlocksOtherRowsAndItsRowOffersToCancelIt() throws Exception {
        Activity activity = AppStart.launch();
        answerOffer(DialogInterface.BUTTON_NEGATIVE);
        // Holds the copy so it stays running while the other rows are tapped.
        List<Runnable> queued = queueBackgroundWork();
        ListView list = activity.findViewById(R.id.bibleView);

        click(list, 0);
        click(list, 1);
        assertEquals(string(R.string.app_message_wait_until_loading), ShadowToast.getTextOfLatestToast());

        // Tapping the copying row again asks whether to cancel; this prompt is the appcompat
        // AlertDialog, not the platform one imported above.
        click(list, 0);
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.app_message_downloadcancel), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The held background part runs only after the cancel is confirmed, so it sees the cancel
        // flag; afterwards no file is left, both flags are clear, the row is unlocked and the list
        // shows again.
        queued.get(0).run();
        idle();

        assertFalse(sampleExists());
        assertFalse(main.cancelLoading);
        assertFalse(main.isLoading);
        assertFalse(main.bibleItems[0].locked);
        assertEquals(-1, main.currentMode);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void deleteFromTheContextMenuRemovesTheBibleAndItsUserDataOnlyWhenTicked() throws Exception {
        Activity activity = AppStart.launch();
        answerOffer(DialogInterface.BUTTON_NEGATIVE);
        ListView list = activity.findViewById(R.id.bibleView);
        assertNull(longPress(list, 1));

        copySampleFromTheList(activity, list);
        // One bookmark for Bible id 1 and one for id 2, both on record 101, so a delete can be
        // shown to remove only its own Bible's rows.
        main.bookmarkStore.addBookmark(1, 101, 0, null);
        main.bookmarkStore.addBookmark(2, 101, 0, null);
        back(activity);

        // Cancelling the confirmation keeps the file; confirming with the box unticked removes the
        // file but keeps its bookmark.
        delete(list, false, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sampleExists());
        delete(list, false, DialogInterface.BUTTON_POSITIVE);
        assertFalse(sampleExists());
        assertEquals(1, bookmarks(1));

        copySampleFromTheList(activity, list);
        back(activity);
        // With the box ticked, the deleted Bible's bookmark goes as well while Bible 2's stays, so
        // the sample is Bible id 1.
        delete(list, true, DialogInterface.BUTTON_POSITIVE);
        assertFalse(sampleExists());
        assertEquals(0, bookmarks(1));
        assertEquals(1, bookmarks(2));
    }

    @Test
    public void positionAndFontSizeSurviveARestartAndTheOfferComesOnlyOnce() throws Exception {
        Activity activity = AppStart.launch();
        answerOffer(DialogInterface.BUTTON_POSITIVE);
        waitForCopy();
        ListView headlines = activity.findViewById(R.id.headlineView);
        click(headlines, 0);
        click(headlines, 0);
        click(headlines, 1);
        ListView drawer = activity.findViewById(R.id.drawerList);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (drawer.getItemAtPosition(i).equals(string(R.string.app_item_font_size))) {
                drawer.performItemClick(null, i, i);
            }
        }
        AlertDialog font = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) font.findViewById(R.id.seekbar)).setProgress(29);
        font.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pausing and stopping the activity lets it save before the statics are wiped.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);

        // A new process: the settings live only in what was saved.
        AppSettings.curDbName = null;
        AppSettings.recUid = -1;
        AppSettings.fontSize = 0;
        main.isInitialized = false;
        main.currentMode = -1;
        // Counted so the relaunch can be shown to bring no new dialog: the offer is not made a
        // second time.
        int dialogs = ShadowDialog.getShownDialogs().size();
        AppStart.launch();

        assertEquals(30, AppSettings.fontSize);
        assertEquals(3, main.currentMode);
        assertEquals(View.VISIBLE, main.pager.getVisibility());
        assertEquals(102, main.pageIds[main.pager.getCurrentItem()]);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aVersionOneLabelDatabaseIsCarriedOverOnceSkippingUnknownBibles() throws Exception {
        // The v1 label file is in place before launch, so startup finds and migrates it.
        new File(AppConstants.databasePath).mkdirs();
        v1Label(new File(AppConstants.databasePath, "label"),
                "INSERT INTO bookmark VALUES(1, 'sample_en.db', 101, 2, 'First Book', 'Chapter 1', 'v', 5)",
                "INSERT INTO bookmark VALUES(2, 'removed.db', 102, 1, 'First Book', 'Chapter 2', 'v', 6)");

        AppStart.launch();

        // Only the known Bible's row arrives: sample_en.db as id 1, record 101, and v1 _num 2
        // stored as _verse_num 1.
        assertEquals(Arrays.asList("1/101/1"), rows("SELECT _id_bible || '/' || _id_rec || '/' || _verse_num FROM bookmark"));
        // The v1 file is removed and a backup of it is left in the user data folder.
        assertFalse(new File(AppConstants.databasePath, "label").exists());
        assertTrue(new File(AppConstants.userDataPath, "v1_backupfile.bk1").exists());
    }

    @Test
    public void aVersionOneRowThatCannotBeStoredLeavesTheOtherRowsCarriedOver() throws Exception {
        AppStart.launch();
        // An older label_v2 without verse_text: only the bookmark that has text fails to go in.
        SQLiteDatabase v2 = SQLiteDatabase.openDatabase(AppConstants.databasePath + "label_v2", null, SQLiteDatabase.OPEN_READWRITE);
        // Without verse_text, inserting a bookmark that has text fails, while the one with NULL
        // text still fits.
        v2.execSQL("ALTER TABLE bookmark DROP COLUMN verse_text");
        v2.close();
        v1Label(new File(AppConstants.databasePath, "label"),
                "INSERT INTO bookmark VALUES(1, 'sample_en.db', 101, 1, 'First Book', 'Chapter 1', 'v', 5)",
                "INSERT INTO bookmark VALUES(2, 'sample_en.db', 102, 1, 'First Book', 'Chapter 2', NULL, 6)",
                "INSERT INTO mark VALUES(1, 'sample_en.db', 101, 1, 'First Book', 'Chapter 1', 'v', 5, NULL)",
                "INSERT INTO mark VALUES(2, 'sample_en.db', 102, 1, 'First Book', 'Chapter 2', 'v', 6, '#FF00FF00')");

        LegacyMigration.migrateFromLegacy(null, true, true);

        // Only record 102 went in; the failed row did not stop the others.
        assertEquals(Arrays.asList("102"), rows("SELECT _id_rec FROM bookmark"));
        // Only the mark with a colour has a row in color, its hex text stored as a signed 32-bit
        // ARGB int: 0xFF00FF00 is -16711936.
        assertEquals(Arrays.asList("102/-16711936"), rows("SELECT _id_rec || '/' || color FROM color"));
    }

    @Test
    public void aBackupThatCannotBeWrittenIsReportedAndKeepsTheOldLabelFileWhichItselfIsBackedUp() throws Exception {
        AppStart.launch();
        File v1 = new File(AppConstants.backupPath, "old.bk");
        v1Label(v1, "INSERT INTO bookmark VALUES(1, 'sample_en.db', 101, 1, 'First Book', 'Chapter 1', 'v', 5)");
        String storage = AppConstants.userDataPath;
        // The export target becomes a folder that does not exist, so the export fails.
        AppConstants.userDataPath = storage + "removed/"; // a folder that is gone

        assertFalse(Database.exportDatabase(AppConstants.userDataPath, "backup.bk"));
        // The backup cannot be written, so the migration keeps the old label file.
        LegacyMigration.migrateFromLegacy(v1.getPath(), true, true);
        assertTrue(v1.exists());

        AppConstants.userDataPath = storage;
        // With the real folder back, the migration removes the old file, and the backup holds its
        // one bookmark.
        LegacyMigration.migrateFromLegacy(v1.getPath(), true, true);
        assertFalse(v1.exists());
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(storage + "v1_backupfile.bk1", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = backup.rawQuery("SELECT _id_rec FROM bookmark", null)) {
            assertEquals(1, c.getCount());
        } finally {
            backup.close();
        }
    }

    @Test
    public void aFailedReadFlagUpdateOnAnOlderBibleLeavesItsFileWritable() {
        new File(AppConstants.databasePath).mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(AppConstants.databasePath + "old.db", null);
        old.execSQL("CREATE TABLE b_titles(_id INTEGER PRIMARY KEY, parent_id INTEGER, order_id INTEGER, name TEXT, description TEXT)");
        old.execSQL("INSERT INTO b_titles VALUES(1, 0, 0, 'First Book', NULL)");
        old.close();
        BibleDatabase bible = new BibleDatabase();
        // The bare b_titles table is enough for locateDatabase to find the file.
        assertEquals(BibleDatabase.LookupResult.FOUND_ON_INT, bible.locateDatabase("old.db", 1));

        bible.clearReadFlags(); // it has no readFlag column

        // The test passes only if this separate write succeeds after clearReadFlags failed, so the
        // failed update must leave the file open for writing.
        old = SQLiteDatabase.openDatabase(AppConstants.databasePath + "old.db", null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("UPDATE b_titles SET name = 'Book'");
        old.close();
        bible.closeDatabase();
    }

    @Test
    public void theTranslationListAndImagesAreKeptInTheAppsOwnDatabasesFolder() throws Exception {
        AppStart.launch();
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("databases_v2").isFile());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("img_v2").isFile());
    }

    // --- helpers ---

    /** A version-one label database with its bookmark and mark tables and the given rows. */
    private static void v1Label(File file, String... inserts) {
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE bookmark(_id INTEGER PRIMARY KEY, _name_bible TEXT, _id_rec INTEGER, _num INTEGER,"
                + " parent TEXT, current TEXT, text TEXT, time INTEGER)");
        v1.execSQL("CREATE TABLE mark(_id INTEGER PRIMARY KEY, _name_bible TEXT, _id_rec INTEGER, _num INTEGER,"
                + " parent TEXT, current TEXT, text TEXT, time INTEGER, color TEXT)");
        for (String insert : inserts) {
            v1.execSQL(insert);
        }
        v1.close();
    }

    /** Holds AsyncTasks started from now on, so a test runs their background part when it chooses. */
    private static List<Runnable> queueBackgroundWork() {
        List<Runnable> queued = new ArrayList<>();
        // The override sends every later AsyncTask execute into the list, so nothing runs until a
        // test calls run on an entry.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        return queued;
    }

    /** The row as the list shows it after its next layout pass. */
    private static View row(ListView list, int position) {
        // Measuring and laying out at the list's current bounds refreshes its children from the
        // adapter; the child index is the position minus the first visible one.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void answerOffer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static void waitForCopy() throws InterruptedException {
        // The copy runs on a real background thread here, so this polls for up to 200 × 50 ms,
        // about ten seconds, idling the main looper each time to deliver its posts.
        for (int i = 0; i < 200 && main.isLoading; i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse("the copy did not finish", main.isLoading);
        // frame then lays out the opened list before its rows are read.
        frame();
    }

    private static void copySampleFromTheList(Activity activity, ListView list) throws InterruptedException {
        click(list, 0);
        waitForCopy();
        assertTrue(sampleExists());
    }

    /** Long-presses a row as the list does; returns the context menu's dialog, or null when none shows. */
    private static Dialog longPress(ListView list, int position) {
        frame();
        // A menu counts only if the dialog count grew, so a long press with no menu returns null
        // rather than an older dialog.
        int before = ShadowDialog.getShownDialogs().size();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.size() > before ? shown.get(shown.size() - 1) : null;
    }

    private static void delete(ListView list, boolean withUserData, int button) {
        // The menu for row 0 must offer exactly one item, delete; the item text is trimmed before
        // it is compared.
        ListView items = ((AlertDialog) longPress(list, 0)).getListView();
        assertEquals(1, items.getCount());
        assertEquals(string(R.string.app_item_delete), items.getItemAtPosition(0).toString().trim());
        items.performItemClick(null, 0, 0);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking this box makes the delete also remove the Bible's user data.
        CheckBox full = confirm.findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, full.getVisibility());
        if (withUserData) {
            full.performClick();
        }
        confirm.getButton(button).performClick();
        idle();
    }

    static boolean sampleExists() {
        return new File(AppConstants.userDataPath, SAMPLE).exists() || new File(AppConstants.databasePath, SAMPLE).exists();
    }

    private static int bookmarks(long bibleId) {
        return Integer.parseInt(rows("SELECT COUNT(*) FROM bookmark WHERE _id_bible = " + bibleId).get(0));
    }

    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        // Opens label_v2 read-only and collects the first column of each row as a string, closing
        // it in finally even if the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConstants.databasePath + "label_v2", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return out;
    }

    /** Runs the main looper long enough for posted work and a layout pass. */
    static void frame() {
        // Unlike idle, this also moves the looper's clock by 50 ms, so work posted with a short
        // delay runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void click(ListView list, int position) {
        // Framing first lays out the list so the clicked row is a real child; the click passes
        // that view and the adapter's id, as a tap would.
        frame();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        frame();
    }

    static void back(Activity activity) {
        // Down and up are sent as one whole key press, then the posts they cause are run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frame();
    }

    static List<String> labels(ListView list) {
        frame();
        List<String> out = new ArrayList<>();
        // Reads only the laid-out children, so a list longer than the view gives just its visible
        // rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return out;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
