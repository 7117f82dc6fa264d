/*
 * Walks the sample Bible's menu levels through list clicks, the back key and the action bar's
 * breadcrumb dialog. It checks main's static currentMode, which list or pager is visible and which
 * page is current. The modes run -1 for the translation list, 0 for testaments, 1 for books, 2 for
 * chapters and 3 for a page in the pager. openSample accepts the launch offer and waits for the
 * copy, so those tests start on the testament list.
 */
package com.raldanex.apps.holybible;

import static com.raldanex.apps.holybible.LibraryTest.back;
import static com.raldanex.apps.holybible.LibraryTest.click;
import static com.raldanex.apps.holybible.LibraryTest.labels;
import static com.raldanex.apps.holybible.LibraryTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browsing the open Bible: testaments, books, chapters, back, exit and the breadcrumb menu. */
public class BrowseTest extends AppTestCase {

    /**
     * exitArmed and lastBackPressTime are private statics of main that outlive a test in the
     * sandbox; clearing them stops an earlier back press from arming the exit.
     */
    @Before
    public void newProcessFlags() {
        ReflectionHelpers.setStaticField(main.class, "exitArmed", 0L);
        ReflectionHelpers.setStaticField(main.class, "lastBackPressTime", 0L);
    }

    @Test
    public void testamentBookChapterOpensThatPageAndBackGoesUpOneLevel() throws Exception {
        Activity activity = openSample();
        ListView headlines = activity.findViewById(R.id.headlineView);

        click(headlines, 0);
        assertEquals(Arrays.asList("First Book", "Second Book"), labels(headlines));
        click(headlines, 0);
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), labels(headlines));
        click(headlines, 1);
        assertEquals(3, main.currentMode);
        assertEquals(View.VISIBLE, main.pager.getVisibility());
        // pageIds maps pager positions to record ids; 102 is the record of the second chapter
        // clicked.
        assertEquals(102, main.pageIds[main.pager.getCurrentItem()]);

        // Each back press climbs one level, from 3 to 2 to 1 to 0 and then to -1, where the
        // translation list shows and the activity stays open.
        back(activity);
        assertEquals(2, main.currentMode);
        assertEquals(View.VISIBLE, headlines.getVisibility());
        assertEquals(Arrays.asList("Chapter 1", "Chapter 2"), labels(headlines));
        back(activity);
        assertEquals(Arrays.asList("First Book", "Second Book"), labels(headlines));
        back(activity);
        assertEquals(Arrays.asList("Old Testament", "New Testament"), labels(headlines));
        back(activity);
        assertEquals(-1, main.currentMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bibleView).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void atTheTopOnlyASecondBackWithinFifteenSecondsExits() throws Exception {
        // Refusing the offer leaves the app on the translation list, the top level, where back
        // arms the exit.
        Activity activity = AppStart.launch();
        LibraryTest.answerOffer(DialogInterface.BUTTON_NEGATIVE);

        back(activity);
        assertEquals(string(R.string.app_message_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The app reads the wall clock, which Robolectric does not move: the first press is put 16 s back.
        ReflectionHelpers.setStaticField(main.class, "lastBackPressTime", System.currentTimeMillis() - 16000L);
        // Cleared so the next assertion sees a toast from this press, not from the earlier one.
        ShadowToast.reset();
        back(activity);
        assertEquals(string(R.string.app_message_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // This press falls inside the window the previous press opened, so the activity finishes.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBreadcrumbMenuJumpsToTheChosenLevel() throws Exception {
        Activity activity = openSample();
        ListView headlines = activity.findViewById(R.id.headlineView);
        click(headlines, 0);
        click(headlines, 0);
        click(headlines, 1);

        ListView levels = openBreadcrumbs();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < levels.getChildCount(); i++) {
            names.add(((TextView) levels.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        // The crumbs run home, the open Bible, the testament and the book, then the book's
        // chapters.
        assertEquals(Arrays.asList(string(R.string.app_item_home), "Sample English Bible", "Old Testament", "First Book",
                "Chapter 1", "Chapter 2"), names);
        // Rows hold VerseInfo items; position 2 is the testament.
        assertEquals("Old Testament", ((VerseInfo) levels.getItemAtPosition(2)).name);
        click(levels, 2);
        assertFalse(main.dialog.isShowing());
        assertEquals(1, main.currentMode);
        assertEquals(Arrays.asList("First Book", "Second Book"), labels(headlines));

        // The home crumb at position 0 leaves the Bible for the translation list.
        click(openBreadcrumbs(), 0);
        assertEquals(-1, main.currentMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bibleView).getVisibility());
    }

    private static Activity openSample() throws Exception {
        Activity activity = AppStart.launch();
        LibraryTest.answerOffer(DialogInterface.BUTTON_POSITIVE);
        LibraryTest.waitForCopy();
        return activity;
    }

    /**
     * The spinner layout in the action bar opens the breadcrumb menu as main's static dialog;
     * frame lets it show before its list is read.
     */
    private static ListView openBreadcrumbs() {
        ActionBarManager.actionBarLayout.findViewById(R.id.ab_spinner_ll).performClick();
        LibraryTest.frame();
        Dialog menu = main.dialog;
        assertTrue(menu.isShowing());
        return menu.findViewById(R.id.menuView);
    }
}
