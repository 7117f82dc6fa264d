/*
 * Robolectric tests of VerseOfDayWidget. Each test launches the app, installs Bible A through the
 * first-launch dialog and places widgets through ShadowAppWidgetManager. They then read the label
 * and text views from the layout each widget was last sent. tap clicks a view in that layout and
 * returns the activity start it caused, which covers refresh, copy, share and the tap that opens
 * the app. The tests don't fix which verse appears, so labels are matched by pattern and texts are
 * compared with what the widget itself shows.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The verse-of-the-day widget, with Bible A copied in as a user does on a first start. */
public class WidgetTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of this app's widget manager, used to create widgets and read their current views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Accepts the first-launch offer of Bible A and waits until it is copied and its name stamp written. */
    private static void installBibleA() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds; the name-stamp check then
        // fails if the copy hasn't finished.
        for (int i = 0; i < 200 && main.isLoading; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("sample_en.db", StorageLocator.readNameStamp());
    }

    private String shown(int widget, int view) {
        // trim drops surrounding whitespace, so the emptiness and equality checks ignore it.
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString().trim();
    }

    private Intent tap(int widget, int view) {
        // The click fires the view's pending intent, and idle runs what it sent;
        // getNextStartedActivity is null when no activity was started.
        widgets.getViewFor(widget).findViewById(view).performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean isVerseOfBibleA(String label) {
        // Book name, whitespace, chapter 1 or 2, a colon and verse 1 to 3, e.g. "Second Book 1:2".
        return label.matches("(First|Second|Third) Book\\s+[12]:[123]");
    }

    @Test
    public void updateShowsAVerseOfTheCurrentBibleInEveryWidget() throws Exception {
        AppStart.launch();
        installBibleA();

        // The database is reopened for the second widget.
        for (int widget : widgets.createWidgets(VerseOfDayWidget.class, R.layout.widget, 2)) {
            // The label is also the failure message, so a mismatch shows what was shown.
            assertTrue(shown(widget, R.id.label), isVerseOfBibleA(shown(widget, R.id.label)));
            assertFalse(shown(widget, R.id.text).isEmpty());
            // A verse was loaded, not the error text.
            assertFalse(shown(widget, R.id.text).equals(app.getString(R.string.app_message_widget_error)));
        }
    }

    @Test
    public void refreshShowsAVerseAndCopyPutsItOnTheClipboard() throws Exception {
        AppStart.launch();
        // Placed before any Bible is in place, the widget says it can't load a verse.
        int widget = widgets.createWidget(VerseOfDayWidget.class, R.layout.widget);
        assertEquals(app.getString(R.string.app_message_widget_error), shown(widget, R.id.text));
        // On error the label is left empty.
        assertEquals("", shown(widget, R.id.label));

        installBibleA();
        // Refresh after installing loads a verse into the same widget.
        tap(widget, R.id.idw_refresh);
        assertTrue(shown(widget, R.id.label), isVerseOfBibleA(shown(widget, R.id.label)));

        String verse = shown(widget, R.id.text);
        tap(widget, R.id.idw_copy);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The check only requires the shown text to be part of what was copied.
        assertTrue(copied, copied.contains(verse));
        assertEquals(app.getString(R.string.app_message_widget_verse_copy), ShadowToast.getTextOfLatestToast());
        // The home screen builds the widget anew from what it was last sent: the verse is still there.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widget);
        assertEquals(verse, shown(widget, R.id.text));
    }

    @Test
    public void aBibleWithoutTextShowsTheErrorMessage() throws Exception {
        AppStart.launch();
        installBibleA();
        // Opens the installed file by name and deletes every row of b_texts, which leaves the
        // Bible without verses.
        SQLiteDatabase db = new VerseOfDayWidget().openDatabase(app, "sample_en.db");
        db.execSQL("DELETE FROM b_texts");
        db.close();

        int widget = widgets.createWidget(VerseOfDayWidget.class, R.layout.widget);
        assertEquals(app.getString(R.string.app_message_widget_error), shown(widget, R.id.text));
        tap(widget, R.id.idw_refresh);
        // Refresh still finds no verse and keeps the error text and the empty label.
        assertEquals(app.getString(R.string.app_message_widget_error), shown(widget, R.id.text));
        assertEquals("", shown(widget, R.id.label));
    }

    @Test
    public void shareOffersTheVerseToAnyAppThatSends() throws Exception {
        AppStart.launch();
        installBibleA();
        int widget = widgets.createWidget(VerseOfDayWidget.class, R.layout.widget);

        Intent chooser = tap(widget, R.id.idw_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Not aimed at the widget itself, so the chooser lists the apps that send.
        assertNull(send.getComponent());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(shown(widget, R.id.text)));
    }

    @Test
    public void eachWidgetsTapOpensItsOwnVerse() throws Exception {
        AppStart.launch();
        installBibleA();

        for (int widget : widgets.createWidgets(VerseOfDayWidget.class, R.layout.widget, 2)) {
            // Each widget's tap must start an activity whose intent carries that widget's own
            // text, so taps on the two widgets can't be swapped.
            Intent tapped = tap(widget, R.id.widget_all);
            assertNotNull("widget " + widget + " opens nothing", tapped);
            assertTrue(tapped.getStringExtra("RANDOM_VERSE_VERSE").contains(shown(widget, R.id.text)));
        }
    }

    @Test
    public void aTapOpensTheAppAtTheShownVerse() throws Exception {
        AppStart.launch();
        installBibleA();
        int widget = widgets.createWidget(VerseOfDayWidget.class, R.layout.widget);
        Intent tapped = tap(widget, R.id.widget_all);
        // The verse id comes as a string extra and is parsed to a long.
        long verse = Long.parseLong(tapped.getStringExtra("RANDOM_VERSE_ID"));

        // The app starts anew, as in a fresh process, from the widget's intent: main hands over to
        // the splash screen, which loads the settings but keeps the verse, then main opens at it.
        AppSettings.curDbName = null;
        // Clearing both makes main treat this start as a cold one.
        main.isInitialized = false;
        Activity first = Robolectric.buildActivity(main.class, tapped).setup().get();
        // main forwarded to the splash screen; it is built from the intent main started.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        assertEquals("sample_en.db", AppSettings.curDbName);
        assertEquals(verse, AppSettings.recUid);
        // The extra is one-based and lastVerseIndex zero-based: "3" gives 2.
        assertEquals(Integer.parseInt(tapped.getStringExtra("RANDOM_VERSE_VERSE_NUM")) - 1, AppSettings.lastVerseIndex);

        Robolectric.buildActivity(main.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        assertEquals(3, main.currentMode);
        // main opens in mode 3 with the pager on the widget's verse page.
        assertEquals(verse, main.pageIds[main.pager.getCurrentItem()]);
    }
}
