/*
 * Robolectric tests that drive the app from launch into the reader, add bookmarks, notes and
 * highlights through main.bookmarkStore, then open TabsActivity from the drawer or press the
 * action-bar bookmarks button. They check what the lists, dialogs and toasts show and which page
 * the reader ends on. openBible brings every test to the same starting point. openTabs and
 * backToMain pass control between main and TabsActivity in the order Android runs the lifecycle
 * callbacks, and closeTabs destroys any TabsActivity a test leaves open. Results travel through
 * static state in main and AppSettings, so the assertions read those fields directly.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The bookmarks, notes and highlights screen, and the quick bookmark. */
public class TabsTest extends AppTestCase {

    /**
     * Set by openTabs so that backToMain can pause, stop and destroy the screen, and closeTabs can
     * destroy it if a test ends with it open; it stays null in tests that never open the tabs.
     */
    private ActivityController<TabsActivity> tabsController;

    /** Launches, cancels the first-session offer, opens Bible A and goes down the headlines at the given positions. */
    static main openBible(int... headlinePositions) throws Exception {
        main activity = (main) AppStart.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the dismissal posted on the main looper before the Bible list is read.
        idle();
        ListView bibles = activity.findViewById(R.id.bibleView);
        // Row 0 of bibleView is Bible A. The loop below polls main.isLoading up to 500 times with
        // 20 ms sleeps and a looper idle each round, about 10 seconds at most, then moves on
        // whether or not loading finished.
        bibles.performItemClick(bibles.getChildAt(0), 0, bibles.getItemIdAtPosition(0));
        for (int i = 0; i < 500 && main.isLoading; i++) {
            Thread.sleep(20);
            idle();
        }
        // The test requires mode 0 here, before any headline is tapped.
        assertEquals(0, main.currentMode);
        // main.headlineListView is a static field read again on each round, so each tap lands on
        // whatever list the previous tap left; openBible(0, 0, 0) taps row 0 three times.
        for (int position : headlinePositions) {
            tapRow(main.headlineListView, position);
        }
        return activity;
    }

    static void tapRow(ListView list, int position) {
        // getChildAt counts only the rows that are laid out, so the position must be on screen;
        // idle then runs what the click posted.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    static void tapDrawerItem(main activity, String label) {
        ListView drawer = activity.findViewById(R.id.drawerList);
        // Items are matched with equals against the adapter's item, so the items must be the label
        // strings themselves; the first match wins, and no match fails the test instead of
        // silently tapping nothing.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (label.equals(drawer.getItemAtPosition(i))) {
                tapRow(drawer, i);
                return;
            }
        }
        fail("no drawer item " + label);
    }

    /** Each row gets its own time, since lists and the quick bookmark order by it. */
    static void later() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    /** Follows the drawer item to TabsActivity while main goes to the background, as the system does. */
    private TabsActivity openTabs(main activity, String label) {
        tapDrawerItem(activity, label);
        // The drawer tap only records the start intent in the shadow; nothing runs until
        // TabsActivity is built from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The old activity pauses, setup creates, starts and resumes the new one, and only then
        // does the old one stop.
        instrumentation.callActivityOnPause(activity);
        tabsController = Robolectric.buildActivity(TabsActivity.class, intent).setup();
        instrumentation.callActivityOnStop(activity);
        idle();
        return tabsController.get();
    }

    private void backToMain(main activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Reverse handover: tabs pauses, main restarts, starts and resumes, and only then is tabs
        // stopped and destroyed, so main's onResume runs while tabs is still alive but paused.
        tabsController.pause();
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        tabsController.stop().destroy();
        idle();
    }

    /** TabsActivity keeps its store in a static field; a screen left open would hand this test's file to the next test. */
    @After
    public void closeTabs() {
        // The isDestroyed check skips a controller that backToMain already destroyed.
        if (tabsController != null && !tabsController.get().isDestroyed()) {
            tabsController.pause().stop().destroy();
        }
    }

    private static View page(TabsActivity tabs, int tab) {
        ViewPager pager = tabs.findViewById(R.id.pager);
        // The page view comes from the adapter by tab index rather than from the pager's children,
        // so a tab that isn't current can still be checked; tab 0 is highlights, 1 bookmarks and 2
        // notes.
        return ((TabsActivity.TabPagerAdapter) pager.getAdapter()).getPageView(tab);
    }

    private static ListView list(TabsActivity tabs, int tab) {
        return page(tabs, tab).findViewById(R.id.list);
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static long shownPage() {
        // Maps the pager's current item to its page id, which tests compare with the page ids
        // passed to the store.
        return main.pageIds[main.pager.getCurrentItem()];
    }

    // The list a user reaches from the drawer, and a tap that takes the reader to the verse.
    @Test
    public void aTappedBookmarkReopensTheReaderAtItsVerse() throws Exception {
        main activity = openBible(0, 0, 0);
        // Page 112, verse index 1, shown below as "Chapter 2:2, Second Book"; index 1 becomes
        // verse 2, and the tap sets lastVerseIndex to 1.
        main.bookmarkStore.addBookmark(main.currentBible.bibleId, 112, 1, null);

        TabsActivity tabs = openTabs(activity, DrawerMenu.bookmarksLabel);
        ListView list = list(tabs, 1);
        assertTrue(list.getAdapter() instanceof CheckListAdapter);
        assertEquals("Chapter 2:2, Second Book", text(list, 0, R.id.s0));

        tapRow(list, 0);
        // The tap only finishes tabs and stores the verse; mode 3 and page 112 are checked after
        // main resumes in backToMain.
        assertTrue(tabs.isFinishing());
        assertEquals(1, AppSettings.lastVerseIndex);
        backToMain(activity);
        assertEquals(3, main.currentMode);
        assertEquals(112L, shownPage());
        assertEquals(View.VISIBLE, main.pager.getVisibility());
    }

    @Test
    public void eachTabListsItsOwnRowsAndAnEmptyTabSaysSo() throws Exception {
        main activity = openBible(0, 0, 0);
        long bible = main.currentBible.bibleId;
        // Note at page 101, index 0, listed as "Chapter 1:1, First Book"; the highlight at page
        // 202, index 2, is listed as "Chapter 2:3, Third Book".
        main.bookmarkStore.addNote(bible, 101, 0, "Remember the lamp", "A small lamp stood on the wooden table.", false);
        main.bookmarkStore.addColor(bible, 202, 2, 0xFF33AA33, "The fishermen heard it and smiled.");

        TabsActivity tabs = openTabs(activity, DrawerMenu.highlightsLabel);
        // The highlights label opens the screen on the colors tab, page 0.
        assertTrue(((CheckBox) tabs.findViewById(R.id.tab_colors)).isChecked());
        ListView colors = list(tabs, 0);
        assertTrue(colors.getAdapter() instanceof ColorCursorAdapter);
        assertEquals("Chapter 2:3, Third Book", text(colors, 0, R.id.s0));
        assertEquals("The fishermen heard it and smiled.", text(colors, 0, R.id.text));
        // The row's color view gets the stored ARGB value as a plain ColorDrawable background.
        assertEquals(0xFF33AA33, ((ColorDrawable) colors.getChildAt(0).findViewById(R.id.color).getBackground()).getColor());

        tabs.findViewById(R.id.tab_notes).performClick();
        idle();
        // Clicking the notes tab moves the pager to item 2.
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
        ListView notes = list(tabs, 2);
        assertTrue(notes.getAdapter() instanceof NoteCursorAdapter);
        assertEquals("Chapter 1:1, First Book", text(notes, 0, R.id.s0));
        assertEquals("Remember the lamp", text(notes, 0, R.id.text));

        // The bookmarks tab has no rows, so its list is hidden and its txt message shows instead.
        assertEquals(View.GONE, list(tabs, 1).getVisibility());
        assertEquals(View.VISIBLE, page(tabs, 1).findViewById(R.id.txt).getVisibility());
    }

    @Test
    public void deleteAsksUntilTheUserTicksDontAskAgain() throws Exception {
        main activity = openBible(0, 0, 0);
        long bible = main.currentBible.bibleId;
        // later() between additions gives each bookmark its own time.
        main.bookmarkStore.addBookmark(bible, 101, 0, null);
        later();
        main.bookmarkStore.addBookmark(bible, 101, 1, null);
        later();
        main.bookmarkStore.addBookmark(bible, 102, 0, null);
        TabsActivity tabs = openTabs(activity, DrawerMenu.bookmarksLabel);
        ListView list = list(tabs, 1);

        // One row ticked, confirmed with Yes: that row goes, the next delete still asks.
        list.getChildAt(0).findViewById(R.id.checkBoxLL).performClick();
        // With a row ticked and dontShowDeleteAlert false, delete asks first.
        tabs.findViewById(R.id.ab_ll_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getCount());
        // Removing row 0 leaves the bookmark at page 101, index 1, as the first row.
        assertEquals("Chapter 1:2, First Book", text(list, 0, R.id.s0));
        assertFalse(AppSettings.dontShowDeleteAlert);

        // Select all, tick "don't ask again", answer No: nothing goes, the choice is kept.
        tabs.findViewById(R.id.ab_ll_select).performClick();
        // Select ticks every remaining row.
        assertEquals(2, list.getCheckedItemCount());
        tabs.findViewById(R.id.ab_ll_delete).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's own checkbox sets dontShowDeleteAlert even though the answer is No.
        confirm.findViewById(R.id.checkBox).performClick();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, list.getCount());
        assertTrue(AppSettings.dontShowDeleteAlert);

        // The next delete goes at once, and the emptied tab says so.
        tabs.findViewById(R.id.ab_ll_delete).performClick();
        idle();
        // Still the earlier dialog, so no new confirm appeared. Both rows were still ticked, so
        // the store is emptied and getLatestBookmarkId returns -1.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertEquals(-1L, main.bookmarkStore.getLatestBookmarkId(bible));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, page(tabs, 1).findViewById(R.id.txt).getVisibility());
    }

    @Test
    public void deleteWithNothingSelectedOnlySaysSo() throws Exception {
        main activity = openBible(0, 0, 0);
        main.bookmarkStore.addBookmark(main.currentBible.bibleId, 101, 0, null);
        TabsActivity tabs = openTabs(activity, DrawerMenu.bookmarksLabel);
        // Kept to prove that the click opens no dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        tabs.findViewById(R.id.ab_ll_delete).performClick();
        idle();
        // Exactly one toast, with the no-selection message, and the single row stays.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(tabs.getString(R.string.app_message_no_items_selected), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(1, list(tabs, 1).getCount());
    }

    @Test
    public void aTabsScreenRestoredWithoutTheAppStartsOverAtTheSplash() {
        // Finished in onCreate, so Android runs neither onStart nor onResume.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).create().get();
        // Built with no intent and no launch before it, the screen finishes in onCreate with
        // result code 1001 and starts SplashActivity.
        assertTrue(tabs.isFinishing());
        assertEquals(1001, shadowOf(tabs).getResultCode());
        assertEquals(SplashActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    // The action bar's bookmarks button.
    @Test
    public void quickBookmarkJumpsToTheLatestBookmark() throws Exception {
        main activity = openBible(0, 0, 0);
        long bible = main.currentBible.bibleId;
        // Two bookmarks one second apart; the later one, page 111 at index 1, is the latest.
        main.bookmarkStore.addBookmark(bible, 202, 2, null);
        later();
        main.bookmarkStore.addBookmark(bible, 111, 1, null);

        // A plain click jumps to the latest bookmark: verse index 1, mode 3, page 111.
        activity.findViewById(R.id.ab_ll_bookmarks).performClick();
        assertEquals(1, AppSettings.lastVerseIndex);
        assertEquals(3, main.currentMode);
        assertEquals(111L, shownPage());
    }

    @Test
    public void longPressListsTheBookmarksAndATapJumps() throws Exception {
        main activity = openBible(0, 0, 0);
        long bible = main.currentBible.bibleId;
        main.bookmarkStore.addBookmark(bible, 202, 2, null);
        later();
        main.bookmarkStore.addBookmark(bible, 111, 1, null);

        // A real long press: down, held past the long-press timeout, then up.
        View button = activity.findViewById(R.id.ab_ll_bookmarks);
        // Down and up share this down time, as one gesture.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The looper runs past both the tap and the long-press timeouts, plus 100 ms, so the
        // posted long-press check fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(101L, shownPage()); // the lifted finger is no click
        ListView list = dialog.findViewById(R.id.bookmarkList);
        // Both bookmarks are listed with the book name first. Row 0 is the later one (page 111,
        // index 1 as "1:2"), and row 1 is page 202, index 2.
        assertEquals(2, list.getCount());
        assertEquals("Second Book, Chapter 1:2", text(list, 0, R.id.name));
        assertEquals("Third Book, Chapter 2:3", text(list, 1, R.id.name));

        // Tapping row 1 jumps to page 202 with verse index 2 and closes the dialog.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(2, AppSettings.lastVerseIndex);
        assertFalse(dialog.isShowing());
        assertEquals(202L, shownPage());
    }

    @Test
    public void withoutBookmarksTheButtonOnlySaysSo() throws Exception {
        main activity = openBible(0, 0, 0);
        Dialog before = ShadowDialog.getLatestDialog();
        View button = activity.findViewById(R.id.ab_ll_bookmarks);

        // A click and a long click are both made, yet exactly one toast is counted, no dialog
        // appears and the reader stays on page 101.
        button.performClick();
        button.performLongClick();
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.app_no_quick_bookmark), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(101L, shownPage());
    }
}
