/*
 * Drives the reader activity `main` under Robolectric with native graphics. Each test starts the
 * app fresh through openBible, accepts the offered Bible, taps down to a chapter, then acts on the
 * built page views and checks their text, visibility, pixels and the entries in
 * main.bookmarkStore. The helpers share main's static fields (headlineListView, pager,
 * pageAdapter, bookmarkStore) and the instance field activity that openBible sets. Timing is
 * handled by waitFor, which advances the main looper and sleeps between checks, and by an idle()
 * after every tap so posted work has run before anything is asserted.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Reading, verse actions, a title's context menu, reading progress and fonts, on Bible A opened
 * as a user does on a first start. Native graphics, so background pixels and text widths are real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends AppTestCase {

    /**
     * Bible id passed to every bookmarkStore query here; the assertions only pass if the offered
     * Bible A is stored under it.
     */
    private static final long BIBLE = 1;
    /**
     * Set by openBible and replaced when the recreate test builds a new main; action-bar and
     * drawer views are looked up through it.
     */
    private main activity;

    /** The choices the preferences screen stored earlier, written before the start that loads them. */
    private static SharedPreferences.Editor stored() {
        // Callers chain puts and commit() before openChapter, so the values are already on disk
        // when the launch reads them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PearBiblePrefs_v2", Context.MODE_PRIVATE).edit();
    }

    /** First start: OK the offered copy of Bible A and wait until its testaments are listed. */
    private void openBible() throws Exception {
        // A new process starts with nothing selected and without FileProvider's cached roots
        // (which would still name the previous test's folders).
        ActionBarManager.resetSelectionCount();
        // sCache is a private static map, so it is reached by reflection, and get(null) works
        // because the field is static; it is cleared in place rather than replaced.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = (main) AppStart.launch();
        // The latest dialog at this point is the first-start offer, and its positive button
        // accepts it.
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        // Checks the list's laid-out child count, not its adapter count, so rows exist as views
        // for getChildAt and showContextMenuForChild; two children are the two testaments.
        waitFor(() -> main.currentMode == 0 && !main.isLoading && main.headlineListView.getChildCount() == 2);
    }

    /** Opens Bible A, then taps Old Testament, the book and the chapter at those rows; returns the page. */
    private View openChapter(int book, int chapter) throws Exception {
        openBible();
        // Row 0 picks Old Testament, then the book row, then the chapter row; for example
        // openChapter(0, 1) opens chapter 102, whose first verse reads "2:1 …" in the numbering
        // test.
        for (int row : new int[] {0, book, chapter}) {
            // A null view is enough here; the list's listener gets position and id both equal to
            // row.
            main.headlineListView.performItemClick(null, row, row);
            idle();
        }
        assertEquals(3, main.currentMode);
        // recUid holds the chapter id just opened, which is also the key for page lookup.
        return page(AppSettings.recUid);
    }

    /** Waits until the pager holds that chapter's page with its verses built, and returns it. */
    private static View page(long chapterId) {
        // getPageView can return null before the pager creates the page, and a page can exist
        // before its verses are added, so both conditions are polled.
        waitFor(() -> {
            // Pages are looked up by chapter id (101, 102, 111, 112), not by pager position.
            View page = main.pageAdapter.getPageView((int) chapterId);
            return page != null && ((ViewGroup) page.findViewById(R.id.text_container)).getChildCount() > 0;
        });
        // Looked up again because the lambda can only report true or false.
        return main.pageAdapter.getPageView((int) chapterId);
    }

    private static void swipeTo(int position) {
        // smoothScroll false jumps straight to the position; positions 0 to 3 hold chapters 101,
        // 102, 111 and 112.
        main.pager.setCurrentItem(position, false);
        idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 400 rounds, each advancing looper time by 50 ms and sleeping 25 ms of real time,
        // so about 10 s of real waiting before the test fails.
        for (int i = 0; i < 400; i++) {
            // idleFor runs tasks posted with delays up to that much looper time; the sleep gives
            // other threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of cutting the wait short.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** A dialog button's listener runs from the dialog's handler, after the tap. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static AlertDialog latest() {
        // The cast fails if the latest dialog is a plain Dialog, which is why the font-face list
        // is taken from ShadowDialog directly.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The verse block of row i (its children: bookmark strip, number, text). */
    private static ViewGroup verse(View page, int i) {
        // Each verse row has view id 50000 plus its index; the row's first child is the block
        // asserted on.
        return (ViewGroup) ((ViewGroup) page.findViewById(50000 + i)).getChildAt(0);
    }

    private static TextView verseText(View page, int i) {
        return (TextView) verse(page, i).getChildAt(2);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void tapItem(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by trimmed toString, and the first match is clicked; no match
            // fails the test.
            if (list.getAdapter().getItem(i).toString().trim().equals(label)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no item " + label);
    }

    private static void assertLight(Bitmap bitmap) {
        // Pixel (2, 2) sits near the top-left corner; the RGB sum must exceed 300 (average channel
        // above 100), so white at 765 passes and black at 0 fails; the hex value is the failure
        // message.
        int pixel = bitmap.getPixel(2, 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 3 * 100);
    }

    // Reading -------------------------------------------------------------------------------------

    @Test
    public void chapterShowsItsVersesSwipesWithTheChosenTransitionAndTogglesLockAndTitle() throws Exception {
        // Style 2 gives verse texts a "1. " prefix and animation 2 the fade whose alphas are
        // checked after the swipe.
        stored().putLong("prefsVerseNumStyle", 2).putInt("prefsAnimation", 2).commit();
        View first = openChapter(0, 0);
        assertFalse(main.isDarkTheme); // the default background stays light
        assertEquals("1. A small lamp stood on the wooden table.", verseText(first, 0).getText().toString());
        assertEquals("3. Everyone in the house could see the way.", verseText(first, 2).getText().toString());
        // Nothing read yet: 0 of the 6 chapters overall and 0 of the 2 in this book.
        assertEquals("0%", text(first, R.id.progress_all_text));
        assertEquals("(0/6)", text(first, R.id.progress_all_text_info));
        assertEquals("(0/2)", text(first, R.id.progress_book_text_info));

        swipeTo(1);
        View second = page(102);
        assertEquals(102, AppSettings.recUid);
        assertEquals("1. In the morning the baker opened the door.", verseText(second, 0).getText().toString());
        assertEquals(0f, first.getAlpha(), 0.01f); // the fade transition, page left behind
        assertEquals(1f, second.getAlpha(), 0.01f);

        // Position 3 is chapter 112, two pages away from 101.
        swipeTo(3);
        View page = page(112);
        assertNull(main.pageAdapter.getPageView(101)); // pages the pager dropped are forgotten

        // The lock button toggles; while locked, tapping a verse neither selects it nor leaves it
        // clickable, and a second tap restores clickability.
        page.findViewById(R.id.ll_lock).performClick();
        assertEquals(string(R.string.app_lock_verses), ShadowToast.getTextOfLatestToast());
        verse(page, 0).performClick();
        assertFalse(verse(page, 0).isSelected());
        assertFalse(verse(page, 0).isClickable());
        page.findViewById(R.id.ll_lock).performClick();
        assertTrue(verse(page, 0).isClickable());

        // The title row is the first child of the first child of text_container; chapter 112 is
        // titled "Chapter 2" within its book.
        ViewGroup title = (ViewGroup) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.text_container)).getChildAt(0)).getChildAt(0);
        View bar = activity.findViewById(R.id.ll_ab);
        assertEquals("Chapter 2", ((TextView) title.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        // Hiding the title hands its place to the action bar: the title goes GONE and ll_ab
        // becomes VISIBLE.
        page.findViewById(R.id.ll_ab_hide).performClick();
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void chapterAndVerseNumberingAndVerseImagesFollowTheChapter() throws Exception {
        // Style 3 moves the reference into the text as "chapter:verse " and leaves the number
        // column empty; images are switched on so the image view can appear.
        stored().putLong("prefsVerseNumStyle", 3).putBoolean("prefsImagesShow", true).commit();
        View second = openChapter(0, 1);
        assertEquals("2:1 In the morning the baker opened the door.", verseText(second, 0).getText().toString());
        assertEquals("", ((TextView) verse(second, 0).getChildAt(1)).getText().toString());
        // 65000 is the verse image's view id; chapter 102 has none.
        assertNull(second.findViewById(65000));

        // page() finds chapter 101 without a swipe because it sits beside the open chapter in the
        // pager.
        View first = page(101);
        assertEquals("1:3 Everyone in the house could see the way.", verseText(first, 2).getText().toString());
        assertNotNull(first.findViewById(65000)); // img_v2 has an image for chapter 1, verse 1
    }

    @Test
    public void pageBackgroundStaysLightWhenTheReaderIsRecreated() throws Exception {
        openChapter(0, 0);
        assertLight(main.backgroundDrawable.getBitmap());

        // The system destroys main (its background bitmap is recycled) and creates it again.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy run in the system's order, and a new main is then built with
        // setup().
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
        activity = Robolectric.buildActivity(main.class).setup().get();
        View page = page(101);
        // The new page's own background is checked, so the bitmap drawn after recreation is what
        // must be light.
        assertLight(((BitmapDrawable) page.findViewById(R.id.sv_layout).getBackground()).getBitmap());
    }

    // Verse actions -------------------------------------------------------------------------------

    @Test
    public void tappedVerseOffersBookmarkNoteAndColour() throws Exception {
        View page = openChapter(0, 0);
        // With the default numbering the number column shows the bare "1".
        assertEquals("1", ((TextView) verse(page, 0).getChildAt(1)).getText().toString());
        verse(page, 0).performClick();
        idle();
        assertTrue(verse(page, 0).isSelected());
        // 60000 is the first verse's button row; it shows only while the verse is selected.
        assertEquals(View.VISIBLE, page.findViewById(60000).getVisibility());
        assertNotNull(activity.findViewById(R.id.ab_ll_share));
        // The select-mode bar leaves room for the page and the verse's buttons.
        assertTrue(main.pager.getHeight() > 0);
        assertTrue(page.findViewById(60000).getHeight() > 0);

        // 90000 toggles the bookmark, and the verse's strip at child 0 shows or hides to match the
        // store.
        page.findViewById(90000).performClick();
        assertEquals(View.VISIBLE, verse(page, 0).getChildAt(0).getVisibility());
        assertTrue(main.bookmarkStore.hasBookmark(BIBLE, 101, 0));
        page.findViewById(90000).performClick();
        assertEquals(View.GONE, verse(page, 0).getChildAt(0).getVisibility());
        assertFalse(main.bookmarkStore.hasBookmark(BIBLE, 101, 0));

        // 80000 opens the note dialog; the flag checkbox is hidden for verse notes, unlike title
        // notes.
        page.findViewById(80000).performClick();
        assertEquals(View.GONE, latest().findViewById(R.id.noteCbxFlag).getVisibility());
        ((EditText) latest().findViewById(R.id.noteText)).setText("Keep the lamp lit");
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        ViewGroup noteRow = page.findViewById(100000);
        assertEquals(View.VISIBLE, noteRow.getVisibility());
        assertEquals("Keep the lamp lit", ((TextView) ((ViewGroup) noteRow.getChildAt(1)).getChildAt(0)).getText().toString());
        page.findViewById(80000).performClick();
        assertEquals("Keep the lamp lit", text(latest(), R.id.noteText));
        // The negative button of a note that already exists deletes it: the note row hides and the
        // store returns null.
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, noteRow.getVisibility());
        assertNull(main.bookmarkStore.getNoteText(BIBLE, 101, 0));

        // A slot's own colour from the picker (long press), then the palette paints the verse with it.
        page.findViewById(70000).performClick();
        AlertDialog palette = latest();
        // A long press on slot l01 opens the colour picker for that slot instead of painting the
        // verse.
        palette.findViewById(R.id.l01).performLongClick();
        AlertDialog picker = latest();
        ((SeekBar) picker.findViewById(R.id.color_hue)).setProgress(120);
        ((SeekBar) picker.findViewById(R.id.color_saturation)).setProgress(100);
        ((SeekBar) picker.findViewById(R.id.color_value)).setProgress(100);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xFF00FF00, AppSettings.colors[1]);
        assertEquals(0xFF00FF00, ((ColorDrawable) palette.findViewById(R.id.c01).getBackground()).getColor());
        // A short press paints the selected verse with the slot's colour and closes the palette.
        palette.findViewById(R.id.l01).performClick();
        assertEquals(0xFF00FF00, main.bookmarkStore.getColor(BIBLE, 101, 0));
        assertFalse(palette.isShowing());

        page.findViewById(70000).performClick();
        latest().findViewById(R.id.l01).performLongClick();
        // The picker's neutral button puts the slot back to its default colour.
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(AppSettings.defaultColors[1], AppSettings.colors[1]);

        verse(page, 0).performClick();
        assertFalse(verse(page, 0).isSelected());
        assertNull(activity.findViewById(R.id.ab_ll_share)); // the last one deselected ends select mode
    }

    @Test
    public void severalSelectedVersesAreCopiedSharedAsAnImageAndFilled() throws Exception {
        View page = openChapter(0, 0);
        // Two verses selected together, so copy, share and fill act on both.
        verse(page, 0).performClick();
        verse(page, 1).performClick();

        activity.findViewById(R.id.ab_ll_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Copied text is the verses joined by newlines, a blank line, then the reference "First
        // Book - Chapter 1:1,2".
        assertTrue(copied, copied.startsWith("A small lamp stood on the wooden table.\nThe lamp gave light to the whole room.\n\n"
                + "First Book - Chapter 1:1,2\n"));

        activity.findViewById(R.id.ab_ll_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text writes the reference with a comma, "First Book, Chapter 1:1,2", unlike
        // the copied text.
        assertTrue(shared, shared.contains("First Book, Chapter 1:1,2\n"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("com.raldanex.apps.holybible.provider", image.getAuthority());
        // The provider's file (read directly: opening it through the resolver needs java.io opened to reflection).
        try (InputStream in = new FileInputStream(new File(AppConstants.shareImagePath, image.getLastPathSegment()))) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // Bytes 1 to 3 of a PNG signature read "PNG"; byte 0 is not ASCII and is skipped.
            assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        }

        activity.findViewById(R.id.ab_ll_fill).performClick();
        // Fill paints every selected verse with slot 2, so verse index 2, which was not selected,
        // keeps colour 0.
        latest().findViewById(R.id.l02).performClick();
        assertEquals(AppSettings.colors[2], main.bookmarkStore.getColor(BIBLE, 101, 0));
        assertEquals(AppSettings.colors[2], main.bookmarkStore.getColor(BIBLE, 101, 1));
        assertEquals(0, main.bookmarkStore.getColor(BIBLE, 101, 2));
    }

    // A title's context menu ----------------------------------------------------------------------

    /** Long-presses a row of the title list the way the window does, and returns the menu's items. */
    private static ListView titleMenu(int row) {
        // showContextMenuForChild returns true only when a menu was shown; the menu then appears
        // as an AlertDialog whose list is returned.
        assertTrue(main.headlineListView.showContextMenuForChild(main.headlineListView.getChildAt(row)));
        idle();
        return latest().getListView();
    }

    @Test
    public void titleMenuShowsTheDescriptionTakesAFlaggedNoteAndBookmarks() throws Exception {
        openBible();
        tapItem(titleMenu(0), string(R.string.app_item_description));
        assertEquals("The first part of the sample.", text(latest(), R.id.text));

        // Title notes show the flag checkbox; flagging is stored with the note.
        tapItem(titleMenu(0), string(R.string.app_item_note));
        CheckBox flag = latest().findViewById(R.id.noteCbxFlag);
        assertEquals(View.VISIBLE, flag.getVisibility());
        ((EditText) latest().findViewById(R.id.noteText)).setText("Read before the New Testament");
        flag.performClick();
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        // Title entries use record id 1 (Old Testament) and verse index -1.
        assertEquals("Read before the New Testament", main.bookmarkStore.getNoteText(BIBLE, 1, -1));
        assertTrue(main.bookmarkStore.isNoteFlagged(BIBLE, 1, -1));

        tapItem(titleMenu(0), string(R.string.app_item_do_bookmark));
        assertTrue(main.bookmarkStore.hasBookmark(BIBLE, 1, -1));
        tapItem(titleMenu(0), string(R.string.app_item_delete_bookmark));
        assertFalse(main.bookmarkStore.hasBookmark(BIBLE, 1, -1));

        ListView plain = titleMenu(1); // New Testament has no description
        // Without a description the menu holds two items, and the first is not the description
        // entry.
        assertEquals(2, plain.getAdapter().getCount());
        assertNotEquals(string(R.string.app_item_description), plain.getAdapter().getItem(0).toString().trim());
    }

    // Reading progress ----------------------------------------------------------------------------

    @Test
    public void readBoxMarksTheChapterAndStatisticsShowThePaceAndSaveTheTarget() throws Exception {
        View page = openChapter(0, 0);
        View box = page.findViewById(R.id.ll_checkbox);
        box.performClick();
        assertTrue(box.isSelected());
        assertTrue(main.bookmarkStore.isRead(BIBLE, 101));
        // One of 6 chapters is 16.7 %, shown rounded as 17 %; one of the book's 2 chapters is 50
        // %.
        assertEquals("17%", text(page, R.id.progress_all_text));
        assertEquals("(1/6)", text(page, R.id.progress_all_text_info));
        assertEquals("50%", text(page, R.id.progress_book_text));
        assertEquals("(1/2)", text(page, R.id.progress_book_text_info));

        page.findViewById(R.id.ll_stat).performClick();
        AlertDialog stat = latest();
        // One chapter read today, against 6 chapters in 180 days.
        assertEquals("3000 %", text(stat, R.id.readrate_percentage));
        assertEquals(string(R.string.app_readrate_great), text(stat, R.id.readrate_percentage_text));
        assertEquals("180 days", text(stat, R.id.stat_targetdays));
        ((SeekBar) stat.findViewById(R.id.stat_seekbar)).setProgress(9);
        assertEquals("10 days", text(stat, R.id.stat_targetdays));
        press(stat, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, AppSettings.targetDays);
    }

    @Test
    public void bookAndTestamentAreReadExactlyWhileAllTheirChaptersAre() throws Exception {
        View page = openChapter(0, 0);
        page.findViewById(R.id.ll_stat).performClick();
        // With nothing read the rate is 0 %, rated very slow, and no finish estimate is given.
        assertEquals("0 %", text(latest(), R.id.readrate_percentage));
        assertEquals(string(R.string.app_readrate_very_slow), text(latest(), R.id.readrate_percentage_text));
        assertEquals(string(R.string.app_unavailable), text(latest(), R.id.estimated_days));
        press(latest(), DialogInterface.BUTTON_NEGATIVE);

        for (int i = 0; i < 4; i++) { // the Old Testament's chapters 101, 102, 111, 112
            swipeTo(i);
            page(main.pageIds[i]).findViewById(R.id.ll_checkbox).performClick();
            // Book 10 holds 101 and 102, so it becomes read from the second round on, once both
            // are checked.
            assertEquals(i >= 1, main.bookmarkStore.isRead(BIBLE, 10));
        }
        // Checking 111 and 112 completes book 11 and with it testament 1; testament 2 has nothing
        // read.
        assertTrue(main.bookmarkStore.isRead(BIBLE, 11));
        assertTrue(main.bookmarkStore.isRead(BIBLE, 1));
        assertFalse(main.bookmarkStore.isRead(BIBLE, 2));

        // Unchecking 112 un-reads its book and testament, while book 10 stays read.
        page(112).findViewById(R.id.ll_checkbox).performClick();
        assertFalse(main.bookmarkStore.isRead(BIBLE, 112));
        assertFalse(main.bookmarkStore.isRead(BIBLE, 11));
        assertFalse(main.bookmarkStore.isRead(BIBLE, 1));
        assertTrue(main.bookmarkStore.isRead(BIBLE, 10));
    }

    // Fonts ---------------------------------------------------------------------------------------

    /** True when the view's paint measures the text as the packaged face at the view's size does. */
    private static boolean drawnWith(TextView view, String asset) {
        Paint reference = new Paint();
        reference.setTypeface(Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), "fonts/" + asset));
        reference.setTextSize(view.getTextSize());
        String sample = view.getText().toString();
        // Equal widths for the same string at the same size mean the same face; the floats are
        // compared exactly.
        return reference.measureText(sample) == view.getPaint().measureText(sample);
    }

    private static float sp(int size) {
        // Converts sp to pixels with the device's display metrics, matching what getTextSize
        // reports.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    private void openFontDialog() {
        // The drawer item is found by its label text, DrawerMenu.fontSizeLabel.
        tapItem(activity.findViewById(R.id.drawerList), DrawerMenu.fontSizeLabel);
    }

    @Test
    public void fontDialogChangesSizeFaceAndBoldAfterTheRewardAndDefaultResetsThem() throws Exception {
        TextView verse = verseText(openChapter(0, 0), 0);
        assertEquals(sp(24), verse.getTextSize(), 0.5f);
        assertTrue(drawnWith(verse, "Libertine-F.ttf"));
        assertFalse(drawnWith(verse, "Ubuntu-FB.ttf"));

        openFontDialog();
        AlertDialog fonts = latest();
        ((SeekBar) fonts.findViewById(R.id.seekbar)).setProgress(29);
        fonts.findViewById(R.id.fontFaceClicker).performClick();
        // The face list is a plain Dialog, so it is not read through latest().
        Dialog faces = ShadowDialog.getLatestDialog();
        ListView list = faces.findViewById(R.id.menuView);
        // The first tap on the premium face only offers the reward; the face stays Libertine.
        tapItem(list, "Ubuntu"); // a premium face: the reward is offered first
        assertEquals("Libertine", text(fonts, R.id.fontface));
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppSettings.rewardedFont);
        // With the reward granted the same tap applies Ubuntu and closes the face list.
        tapItem(list, "Ubuntu");
        assertEquals("Ubuntu", text(fonts, R.id.fontface));
        assertFalse(faces.isShowing());
        fonts.findViewById(R.id.fontbold).performClick();
        press(fonts, DialogInterface.BUTTON_POSITIVE);

        verse = verseText(page(101), 0);
        assertEquals(sp(30), verse.getTextSize(), 0.5f);
        assertTrue(drawnWith(verse, "Ubuntu-FB.ttf"));

        openFontDialog();
        // The neutral button resets size and face, back to 24 sp and Libertine-F.
        press(latest(), DialogInterface.BUTTON_NEUTRAL);
        verse = verseText(page(101), 0);
        assertEquals(sp(24), verse.getTextSize(), 0.5f);
        assertTrue(drawnWith(verse, "Libertine-F.ttf"));
    }
}
