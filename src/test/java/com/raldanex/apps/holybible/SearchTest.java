/*
 * Robolectric tests that drive verse search from the drawer, from the rewarded unlock through to a
 * jump into the text. openSearch gets past the reward offer first. search and searchFromKeyboard
 * submit a query, then results polls the dialog's progress layout until the background search has
 * finished. row, text, bold and books read the results back as cells, plain strings, bold
 * fragments and sets of book names. The tests cover matching and marking, the testament and
 * current-book options, the long-press popup, book-name suggestions, the too-short warning and the
 * jump from a result.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** Search from the drawer, with the rewarded unlock that ads put in front of it. */
public class SearchTest extends AppTestCase {

    /** Taps the drawer's search item, accepts the rewarded offer and taps the item again. */
    private static AlertDialog openSearch(main activity) {
        // The first tap shows the reward offer rather than the search dialog. Accepting it sets
        // AppSettings.rewardedSearch, as the first test checks, and the second tap then opens the
        // real dialog.
        TabsTest.tapDrawerItem(activity, DrawerMenu.searchLabel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so that the reward flag is set before the drawer is
        // tapped again.
        idle();
        TabsTest.tapDrawerItem(activity, DrawerMenu.searchLabel);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text and presses the dialog's Search button, then waits for the search task. */
    private static ListView search(AlertDialog dialog, String text) throws Exception {
        ((EditText) dialog.findViewById(R.id.searchText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return results(dialog);
    }

    /** Types the text and takes the keyboard's search action, then waits for the search task. */
    private static ListView searchFromKeyboard(AlertDialog dialog, String text) throws Exception {
        EditText field = dialog.findViewById(R.id.searchText);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return results(dialog);
    }

    /**
     * Polls at most 100 times, 50 ms apart, so about 5 s in all. The sleep gives the search thread
     * time to run, and idle() runs the main-thread posts that hide the progress layout. If time
     * runs out, the list is returned anyway and the caller's assertions fail on it.
     */
    private static ListView results(AlertDialog dialog) throws Exception {
        View progress = dialog.findViewById(R.id.searchProgressLayout);
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        return dialog.findViewById(R.id.searchListView);
    }

    /**
     * getChildAt returns null for a row the ListView has not laid out yet. In that case the
     * adapter builds a fresh, unattached view for the same position.
     */
    private static View row(ListView list, int position) {
        View child = list.getChildAt(position);
        return child != null ? child : list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The pieces of the text that are set in bold. */
    private static List<String> bold(View view, int id) {
        // The cast requires the TextView to hold styled text; a plain String throws
        // ClassCastException.
        Spanned text = (Spanned) ((TextView) view.findViewById(id)).getText();
        List<String> marked = new ArrayList<>();
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            // Only spans whose style is exactly BOLD are collected; BOLD_ITALIC is a different
            // value and is skipped.
            if (span.getStyle() == Typeface.BOLD) {
                marked.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            }
        }
        return marked;
    }

    private static TreeSet<String> books(ListView results) {
        TreeSet<String> books = new TreeSet<>();
        for (int i = 0; i < results.getCount(); i++) {
            // Column 4 of each result row is read as the book name, since the tests compare it
            // with book titles. The TreeSet drops duplicates and sorts, so the comparisons ignore
            // how many verses each book had and in what order.
            books.add(((Cursor) results.getItemAtPosition(i)).getString(4));
        }
        return books;
    }

    @Test
    public void searchAfterTheRewardFindsTheTextMarksItAndATapJumpsToTheVerse() throws Exception {
        main activity = TabsTest.openBible(0, 0, 0);

        // rewardedSearch is not yet set, so this tap brings up the offer, whose message is checked
        // next.
        TabsTest.tapDrawerItem(activity, DrawerMenu.searchLabel);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_reward_offer), text(offer.getWindow().getDecorView(), android.R.id.message));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AppSettings.rewardedSearch);
        TabsTest.tapDrawerItem(activity, DrawerMenu.searchLabel);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Shows that the second tap built a new dialog and did not show the offer again.
        assertNotSame(offer, dialog);

        ListView results = search(dialog, "shade");
        assertEquals(1, results.getCount());
        assertEquals("Second Book, Chapter 2:(3)", text(row(results, 0), R.id.name));
        assertEquals(Arrays.asList("shade"), bold(row(results, 0), R.id.text));

        // Tapping a result dismisses the dialog and moves the reader to that verse, which the next
        // four assertions confirm.
        results.performItemClick(row(results, 0), 0, results.getItemIdAtPosition(0));
        assertFalse(dialog.isShowing());
        assertEquals(2, AppSettings.lastVerseIndex);
        assertEquals(3, main.currentMode);
        assertEquals(112L, main.pageIds[main.pager.getCurrentItem()]);
    }

    @Test
    public void theOptionsLimitTheSearchActAsOneChoiceAndAreKept() throws Exception {
        main activity = TabsTest.openBible(0, 0, 1);
        AlertDialog dialog = openSearch(activity);
        CheckBox current = dialog.findViewById(R.id.noteCbxCurrentFlag);
        CheckBox oldTestament = dialog.findViewById(R.id.noteCbxOldTestamentFlag);
        CheckBox newTestament = dialog.findViewById(R.id.noteCbxNewTestamentFlag);
        // The option checkboxes stay hidden until the "more" control is clicked.
        assertEquals(View.GONE, current.getVisibility());
        dialog.findViewById(R.id.searchTextMore).performClick();
        assertEquals(View.VISIBLE, current.getVisibility());

        assertEquals(new TreeSet<>(Arrays.asList("First Book", "Second Book", "Third Book")), books(search(dialog, "the")));
        // Clicking New Testament unchecks Old Testament, so only the Third Book hits remain.
        // Clicking Old Testament back unchecks New Testament, and clicking Current unchecks Old
        // Testament. At most one option is on at a time.
        oldTestament.performClick();
        newTestament.performClick();
        assertFalse(oldTestament.isChecked());
        assertEquals(new TreeSet<>(Arrays.asList("Third Book")), books(search(dialog, "the")));
        oldTestament.performClick();
        assertFalse(newTestament.isChecked());
        assertEquals(new TreeSet<>(Arrays.asList("First Book", "Second Book")), books(search(dialog, "the")));
        current.performClick();
        assertFalse(oldTestament.isChecked());
        assertEquals(new TreeSet<>(Arrays.asList("First Book")), books(search(dialog, "the")));

        // Cancelling the dialog still stores the options' visibility and the Current choice, so
        // the reopened dialog shows them as they were left.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(AppSettings.showSearchOptions);
        assertTrue(AppSettings.searchOptionsCurrentSelected);
        TabsTest.tapDrawerItem(activity, DrawerMenu.searchLabel);
        AlertDialog reopened = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox shown = reopened.findViewById(R.id.noteCbxCurrentFlag);
        // isShown is true only if the checkbox and every ancestor are visible, so this also proves
        // the options area came back expanded.
        assertTrue(shown.isShown() && shown.isChecked());
        // The keyboard's search action takes the options as they are now, as the button does.
        reopened.findViewById(R.id.noteCbxNewTestamentFlag).performClick();
        assertEquals(new TreeSet<>(Arrays.asList("Third Book")), books(searchFromKeyboard(reopened, "the")));
    }

    @Test
    public void aLongPressShowsTheWholeVerseTextWithEveryMatchMarked() throws Exception {
        main activity = TabsTest.openBible(0, 0, 1);
        AlertDialog dialog = openSearch(activity);
        ListView results = search(dialog, "lamp");
        assertEquals(1, results.getCount());

        // The long-click listener is called directly with the first row, as a long press would
        // call it.
        results.getOnItemLongClickListener().onItemLongClick(results, row(results, 0), 0, results.getItemIdAtPosition(0));
        idle();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("First Book, Chapter 1", text(popup.getContentView(), R.id.popupTextHeader));
        // The popup marks both occurrences of "lamp" in the verse, not just the first one.
        assertEquals(Arrays.asList("lamp", "lamp"), bold(popup.getContentView(), R.id.popupText));
        popup.dismiss();

        // Spaces alone search for nothing in particular: every verse is listed and none is marked.
        results = search(dialog, "   ");
        results.getOnItemLongClickListener().onItemLongClick(results, row(results, 0), 0, results.getItemIdAtPosition(0));
        idle();
        popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(Arrays.asList(), bold(popup.getContentView(), R.id.popupText));
    }

    @Test
    public void typingPartOfABookNameOffersTheBookAndATapFillsItIn() throws Exception {
        main activity = TabsTest.openBible(0);
        AlertDialog dialog = openSearch(activity);
        EditText field = dialog.findViewById(R.id.searchText);

        // Setting the text fires the suggestion lookup, and idle() lets the popup be posted and
        // shown.
        field.setText("sec");
        idle();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView suggestions = (ListView) popup.getContentView();
        assertEquals(1, suggestions.getCount());
        assertEquals("Second Book", text(row(suggestions, 0), R.id.name));
        // "sec" was typed in lower case, but the bold part is "Sec" as written in the book name.
        assertEquals(Arrays.asList("Sec"), bold(row(suggestions, 0), R.id.name));

        // Choosing a suggestion replaces the field's text with the full name and closes the popup.
        TabsTest.tapRow(suggestions, 0);
        assertEquals("Second Book", field.getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void theSuggestionListTakesNewMatchesAndShowsANameWithoutTheTypedTextPlain() {
        BibleDatabase.BookEntry first = new BibleDatabase.BookEntry();
        BibleDatabase.BookEntry second = new BibleDatabase.BookEntry();
        first.name = "First Book";
        second.name = "Second Book";
        // The adapter starts with two books and the query "sec". setItems then replaces the list
        // with the first book alone, so count and item reflect only the new array.
        VerseSearchAdapter adapter = new VerseSearchAdapter(RuntimeEnvironment.getApplication(), new BibleDatabase.BookEntry[] {first, second}, "sec");
        adapter.setItems(new BibleDatabase.BookEntry[] {first});
        assertEquals(1, adapter.getCount());
        assertEquals(first, adapter.getItem(0));
        assertEquals("First Book", text(adapter.getView(0, null, null), R.id.name));
    }

    @Test
    public void aTooShortSearchOnlySaysSo() throws Exception {
        main activity = TabsTest.openBible(0);
        AlertDialog dialog = openSearch(activity);

        ListView results = search(dialog, "ab");
        // Exactly one toast appears. The results list stays GONE and the dialog stays open, so no
        // search ran.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.app_item_search_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, results.getVisibility());
        assertTrue(dialog.isShowing());
    }

    // After a result lands on a book, the headline taps act on the book's chapters.
    @Test
    public void afterAJumpToABookAHeadlineTapOpensThatBooksChapter() throws Exception {
        main activity = TabsTest.openBible(0, 0);
        ListView results = search(openSearch(activity), "Second Book");

        // The search for a book's name lands on the book itself, and the headline list then offers
        // that book's chapters.
        TabsTest.tapRow(results, 0);
        assertEquals(11L, AppSettings.recUid);
        TabsTest.tapRow(main.headlineListView, 1);
        assertEquals(112L, AppSettings.recUid);
        assertEquals(3, main.currentMode);
    }
}
