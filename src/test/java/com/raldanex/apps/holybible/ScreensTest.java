/*
 * Opens each secondary screen from main's drawer and checks the effect in main, in AppSettings or
 * on disk. open() clicks the drawer entry, takes the intent main started, pauses and stops main by
 * hand, and builds the target activity from that intent; back() finishes and destroys the screen,
 * hands main a cancelled result and then restarts, starts and resumes it, so main's return
 * handling runs before the assertions. Tests that need a loaded Bible use launchWithBibleA, which
 * accepts the first-launch offer and polls until loading ends.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Preferences, backup and restore, about, and share, rate us and exit from the drawer, each
 * screen opened from main's drawer. Native graphics, so the background
 * pictures have real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTestCase {

    /**
     * Drives main's lifecycle calls directly, since main is not under an ActivityController here.
     */
    private static final Instrumentation host = InstrumentationRegistry.getInstrumentation();

    private static void clickDrawer(Activity home, int label) {
        ListView drawer = home.findViewById(R.id.drawerList);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (home.getString(label).equals(drawer.getItemAtPosition(i))) {
                // The item view is built from the adapter rather than passed as null, so a
                // listener that reads the clicked view gets a real one.
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                idle();
                return;
            }
        }
        fail("no drawer item " + home.getString(label));
    }

    /** Opens the screen from the drawer; main goes to the background as the screen comes up. */
    private static <T extends Activity> ActivityController<T> open(Activity home, int label, Class<T> screen) {
        clickDrawer(home, label);
        // getNextStartedActivity consumes the intent, and the intent's target class must be the
        // expected screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // main is paused and stopped before the screen's setup(), the order used when one activity
        // covers another.
        host.callActivityOnPause(home);
        host.callActivityOnStop(home);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Leaves the screen (back) and returns to main: its result, then main coming to the front again. */
    private static void back(Activity home, ActivityController<?> screen) {
        screen.get().finish();
        screen.pause().stop().destroy();
        // main receives a cancelled result with no data, then comes back through restart, start
        // and resume.
        shadowOf(home).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
        host.callActivityOnRestart(home);
        host.callActivityOnStart(home);
        host.callActivityOnResume(home);
        idle();
    }

    private static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void yes(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Accepts the first-launch offer of Bible A. */
    private static Activity launchWithBibleA() throws Exception {
        Activity home = AppStart.launch();
        yes(ShadowDialog.getLatestDialog());
        // Polls up to 200 × 50 ms while loading, stopping early once loading ends; the check that
        // follows fails if no database was chosen.
        for (int i = 0; i < 200 && main.isLoading; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("sample_en.db", AppSettings.curDbName);
        return home;
    }

    @Test
    public void aBackgroundChosenInPreferencesRecoloursMainOnReturn() throws Exception {
        Activity home = AppStart.launch();
        int before = main.tintColor;

        ActivityController<PrefsActivity> prefs = open(home, R.string.app_item_prefs, PrefsActivity.class);
        // Position 1 is the Canvas background; the change shows in main only after back() returns
        // to it.
        clickItem(prefs.get().findViewById(R.id.prefs_background), 1); // Canvas
        back(home, prefs);

        assertEquals("canvas_01", AppSettings.background);
        assertNotEquals(before, main.tintColor);
        // The root layout is painted with the new tint.
        assertEquals(main.tintColor, ((ColorDrawable) main.rootLayout.getBackground()).getColor());
    }

    @Test
    public void aPremiumBackgroundNeedsTheRewardWhileAdsAreOn() throws Exception {
        Activity home = AppStart.launch();
        ActivityController<PrefsActivity> prefs = open(home, R.string.app_item_prefs, PrefsActivity.class);
        ListView themes = prefs.get().findViewById(R.id.prefs_background);

        // Without the reward the choice lands on old_paper_01, not linen_01, and a dialog offers
        // the rewarded ad.
        clickItem(themes, 2); // Linen 1
        assertEquals("old_paper_01", AppSettings.background);
        yes(ShadowAlertDialog.getLatestAlertDialog()); // the rewarded ad is watched
        assertTrue(AppSettings.rewardedBackground);

        // Once the reward is granted, the same item sets linen_01.
        clickItem(themes, 2);
        assertEquals("linen_01", AppSettings.background);
    }

    @Test
    public void aBackupIsWrittenToTheBackupsFolderAndRestored() throws Exception {
        Activity home = launchWithBibleA();
        long bible = main.currentBible.bibleId;
        // Verse 0 of chapter 101 is bookmarked before the backup, deleted after it, and must come
        // back with the restore.
        main.bookmarkStore.addBookmark(bible, 101, 0, null);

        ActivityController<BackupRestoreActivity> screen = open(home, R.string.app_backup_restore, BackupRestoreActivity.class);
        screen.get().findViewById(R.id.backup_create).performClick();
        ListView backups = screen.get().findViewById(R.id.backup_list);
        assertEquals(1, backups.getCount());
        // The list shows file names, and each must exist in backupPath.
        assertTrue(new File(AppConstants.backupPath, (String) backups.getItemAtPosition(0)).isFile());

        main.bookmarkStore.deleteBookmark(bible, 101, 0);
        clickItem(backups, 0);
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(home.getString(R.string.app_backup_restored), ShadowToast.getTextOfLatestToast());
        back(home, screen);
        assertTrue(main.bookmarkStore.hasBookmark(bible, 101, 0));
    }

    @Test
    public void aVersionOneBackupIsMigrated() throws Exception {
        Activity home = launchWithBibleA();
        // A hand-built version-one backup with its three tables, placed in the backups folder so
        // it is the only list entry.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(new File(AppConstants.backupPath, "label_v1.bk"), null);
        v1.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY, _name_bible TEXT, _id_rec INTEGER, _num INTEGER, parent TEXT, current TEXT, text TEXT, time INTEGER)");
        v1.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY, _name_bible TEXT, _id_rec INTEGER, _num INTEGER, parent TEXT, current TEXT, text TEXT, time INTEGER, as_description INTEGER)");
        v1.execSQL("CREATE TABLE mark (_id INTEGER PRIMARY KEY, _name_bible TEXT, _id_rec INTEGER, _num INTEGER, parent TEXT, current TEXT, text TEXT, time INTEGER, color INTEGER)");
        v1.execSQL("INSERT INTO bookmark VALUES (1, 'sample_en.db', 102, 2, 'First Book', 'Chapter 2:2', NULL, 1)"); // verse 2, counted from 1
        v1.close();

        ActivityController<BackupRestoreActivity> screen = open(home, R.string.app_backup_restore, BackupRestoreActivity.class);
        clickItem(screen.get().findViewById(R.id.backup_list), 0);
        yes(ShadowAlertDialog.getLatestAlertDialog());
        back(home, screen);
        // The version-one _num of 2 is stored as verse index 1.
        assertTrue(main.bookmarkStore.hasBookmark(main.currentBible.bibleId, 102, 1));
    }

    @Test
    public void mainWritesItsExitBackupWhenItStops() throws Exception {
        Activity home = AppStart.launch();
        File backup = new File(AppConstants.userDataPath, "before_exit_backup.bk");
        assertFalse(backup.exists());

        host.callActivityOnPause(home);
        host.callActivityOnStop(home);
        // Stopping main copies the label_v2 database byte for byte to the exit backup.
        assertArrayEquals(Files.readAllBytes(new File(AppConstants.databasePath, "label_v2").toPath()), Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void withoutExternalStorageTheBackupScreenStaysClosed() throws Exception {
        // Launched with false, so the backup screen reports the missing folder in a toast and
        // starts nothing.
        Activity home = AppStart.launch(false);
        clickDrawer(home, R.string.app_backup_restore);
        assertEquals("Application external folder not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheAppNameAndVersionAndOffersRemoveAds() throws Exception {
        Activity home = AppStart.launch();
        ActivityController<AboutActivity> about = open(home, R.string.app_item_about, AboutActivity.class);
        // The app name is the first child of the content view's root layout.
        ViewGroup content = (ViewGroup) ((ViewGroup) about.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Holy Bible", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("1.0", ((TextView) about.get().findViewById(R.id.about_version)).getText().toString());

        // Shown over About even though main is in the background.
        about.get().findViewById(R.id.about_remove_ads).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.radioGroupBuy) != null);
    }

    @Test
    public void anAboutScreenRestoredWithoutTheAppStartsOverAtTheSplash() {
        // Only create() runs, without the app's start, so About finishes itself and starts
        // SplashActivity.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).create().get();
        assertTrue(about.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareTheAppAndRateUsSendTheirIntents() throws Exception {
        Activity home = AppStart.launch();
        clickDrawer(home, R.string.app_item_share);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.app_share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // The drawer header opens the rate dialog; confirming it sends ACTION_VIEW with the
        // package as the id query parameter and records the click.
        home.findViewById(R.id.drawer_header_ll).performClick();
        idle();
        yes(ShadowAlertDialog.getLatestAlertDialog());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.raldanex.apps.holybible", store.getData().getQueryParameter("id"));
        assertTrue(AppSettings.rateusSuccessfulClick);
    }

    @Test
    public void exitFinishesMain() throws Exception {
        Activity home = AppStart.launch();
        clickDrawer(home, R.string.app_item_exit);
        assertTrue(home.isFinishing());
    }
}
