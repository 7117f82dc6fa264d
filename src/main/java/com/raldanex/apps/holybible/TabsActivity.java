/*
 * Shows three pages (color highlights, bookmarks and notes) for the current Bible in a ViewPager,
 * each page a multi-select list backed by a database Cursor held in a static field. onCreate
 * builds a custom action bar and three checkbox tabs, and keeps the tab highlight, the pager page
 * and the static currentTab in step through click handlers and a page-change listener. onPause
 * closes the cursors and the database; onResume reopens it, reloads the cursors and builds a fresh
 * TabPagerAdapter, so pages are made from the current cursors. Deleting checked rows goes through
 * main.bookmarkStore, then reloads the cursors and swaps them into the shown page's adapter.
 * Tapping a row stores its verse position in main.appState and finishes.
 */
package com.raldanex.apps.holybible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabsActivity extends AppCompatActivity {
    private ViewPager pager;
    /**
     * Shared by every instance: onCreate initializes and opens it, onPause closes it and onResume
     * reopens it before any cursor is queried.
     */
    public static Database database = new Database();
    private TabPagerAdapter pagerAdapter = null;
    /**
     * Only the length of this array matters to the pager, because TabPagerAdapter.getCount returns
     * it; instantiateItem switches on the page position, not on these values.
     */
    private final int[] tabIndices = {0, 1, 2};
    /**
     * Toggle state for the select-all button: false means the next press checks every row. Each
     * tab change resets it, so the first press on a new page always checks all.
     */
    public static boolean allSelected = false;
    /**
     * Static, so it outlives the activity; onResume uses it to reopen on the last shown page
     * unless a "tab" extra overwrites it in onCreate.
     */
    private static int currentTab = 0;
    /**
     * The three cursors are replaced by loadCursors and nulled by closeCursors. instantiateItem
     * and both delete paths read them, with page 0 using colors, 1 bookmarks and 2 notes.
     */
    public static Cursor colorCursor;
    public static Cursor bookmarkCursor;
    public static Cursor noteCursor;
    /**
     * While this is false, onCreate leaves the screen before building any views.
     */
    public static boolean isInitialized = false;

    /**
     * Reassigns the three static cursors without closing the previous ones; the delete paths pass
     * the new cursor to the page adapter with changeCursor right after this call.
     */
    static void refreshCursors() {
        loadCursors();
    }

    /**
     * Each field is set to null after closing, so a second call does nothing, and a page built
     * afterwards sees null and shows its empty text instead of reading a closed cursor.
     */
    private static void closeCursors() {
        Cursor c = colorCursor;
        if (c != null) {
            c.close();
        }
        colorCursor = null;
        c = bookmarkCursor;
        if (c != null) {
            c.close();
        }
        bookmarkCursor = null;
        c = noteCursor;
        if (c != null) {
            c.close();
        }
        noteCursor = null;
    }

    /**
     * All three queries use main.currentBible.bibleId, so a current Bible must be set. In this
     * class, ensureOpen runs before each call made from onCreate and onResume.
     */
    private static void loadCursors() {
        colorCursor = database.getColorCursor(main.currentBible.bibleId);
        bookmarkCursor = database.getBookmarkCursor(main.currentBible.bibleId);
        noteCursor = database.getNoteCursor(main.currentBible.bibleId);
    }

    /**
     * Marks the active tab. Disabling the checkbox means a second tap on the tab already shown
     * raises no click and cannot uncheck it.
     */
    private void highlightTab(CheckBox checkBox, View view) {
        checkBox.setChecked(true);
        checkBox.setEnabled(false);
        checkBox.setTextColor(getResources().getColor(R.color.white_color));
        view.setBackgroundColor(getResources().getColor(R.color.green_clear));
    }

    /**
     * Re-enables the checkbox so the tab can be tapped again to switch pages.
     */
    private void unhighlightTab(CheckBox checkBox, View view) {
        checkBox.setChecked(false);
        checkBox.setEnabled(true);
        checkBox.setTextColor(getResources().getColor(R.color.black_color));
        view.setBackgroundColor(getResources().getColor(R.color.black15Alfa));
    }

    /**
     * which is the pager position (0 colors, 1 bookmarks, 2 notes). Rows are deleted only from the
     * Yes button, and both buttons store the "don't show" checkbox, so later deletes skip this
     * dialog and take the direct path in the delete button handler.
     */
    public void confirmDelete(int which, ListView lv, TextView txt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TabsActivity.this);
        LayoutInflater factory = LayoutInflater.from(TabsActivity.this);
        final View deleteDialogView = factory.inflate(R.layout.alerts_delete_warning, null);
        builder.setView(deleteDialogView);
        builder.setTitle(getString(R.string.app_delete_confirmation_title));
        builder.setInverseBackgroundForced(true);
        final CheckBox checkBox = deleteDialogView.findViewById(R.id.checkBox);

        builder.setPositiveButton(getString(R.string.app_item_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                main.needsRestore = true;
                int selectedItems = 0;
                // count and every getItemId(i) are read from the adapter while it still holds the
                // old cursor, so list positions still match the rows the user checked.
                int count = lv.getAdapter().getCount();
                for (int i = 0; i < count; i++) {
                    if (lv.isItemChecked(i)) {
                        selectedItems++;
                        switch (which) {
                            case 0: {
                                main.bookmarkStore.deleteColorById(lv.getAdapter().getItemId(i));
                                break;
                            }
                            case 1: {
                                main.bookmarkStore.deleteBookmarkById(lv.getAdapter().getItemId(i));
                                break;
                            }
                            case 2: {
                                main.bookmarkStore.deleteNoteById(lv.getAdapter().getItemId(i));
                                break;
                            }
                        }
                    }
                }
                // The casts hold because instantiateItem gives position 0 a ColorCursorAdapter, 1
                // a CheckListAdapter and 2 a NoteCursorAdapter. A page only has an adapter when
                // its cursor had rows, and this dialog is only reached with at least one checked
                // row.
                refreshCursors();
                switch (which) {
                    case 0: {
                        ColorCursorAdapter adapter = (ColorCursorAdapter) lv.getAdapter();
                        adapter.changeCursor(colorCursor);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    case 1: {
                        CheckListAdapter adapter = (CheckListAdapter) lv.getAdapter() ;
                        adapter.changeCursor(bookmarkCursor);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    case 2: {
                        final NoteCursorAdapter adapter = (NoteCursorAdapter) lv.getAdapter();
                        adapter.changeCursor(noteCursor);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                // When every row was checked, all of them are gone, so the list is swapped for the
                // empty-page text. For example, 3 of 3 checked hides the list, while 2 of 3 leaves
                // one row showing.
                if (selectedItems == count) {
                    lv.setVisibility(View.GONE);
                    txt.setVisibility(View.VISIBLE);
                }
                // Saved on Yes as on No, so ticking the box takes effect whichever button is
                // pressed.
                main.appState.dontShowDeleteAlert = checkBox.isChecked();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.app_item_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                main.appState.dontShowDeleteAlert = checkBox.isChecked();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Looks up views inflated from the action bar layout, so it has to run after onCreate has
     * added that layout to ll_ab.
     */
    void setupActionBar() {
        TextView appNameTextView = (TextView) findViewById(R.id.app_name);
        // Lets the app name shrink from 18 sp down to 10 sp in 1 sp steps to fit the space it has.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(appNameTextView, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout ll_home = (LinearLayout) findViewById(R.id.ab_ll_home);
        LinearLayout ll_select = (LinearLayout) findViewById(R.id.ab_ll_select);
        LinearLayout ll_delete = (LinearLayout) findViewById(R.id.ab_ll_delete);

        ll_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                return;
            }
        });
        // Acts only on the page now shown. For example, the first press checks every row, a second
        // press unchecks them all, and a third checks them again.
        ll_select.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // getPageView returns null for a page that was never built or was destroyed, so
                // every step is guarded.
                if (pager != null && pagerAdapter != null) {
                    int which = pager.getCurrentItem();
                    View pageView = pagerAdapter.getPageView(which);
                    if (pageView != null) {
                        ListView lv = (ListView) pageView.findViewById(R.id.list);
                        // A page whose cursor was empty gets no adapter, so on such a page the
                        // press does nothing and allSelected is not flipped.
                        if (lv != null && lv.getAdapter() != null) {
                            allSelected = !allSelected;
                            int count = lv.getAdapter().getCount();
                            for (int i = 0; i < count; i++) {
                                lv.setItemChecked(i, allSelected);
                            }
                        }
                    }
                }
            }
        });

        // Counts the checked rows on the shown page. With none, it shows a toast. Otherwise it
        // either asks through confirmDelete or, once the user has turned the dialog off, deletes
        // right away.
        ll_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int count = 0;
                int selectedItems = 0;
                if (pager != null && pagerAdapter != null) {
                    int which = pager.getCurrentItem();
                    View pageView = pagerAdapter.getPageView(which);
                    if (pageView != null) {
                        ListView lv = (ListView) pageView.findViewById(R.id.list);
                        TextView txt = pageView.findViewById(R.id.txt);
                        // Requiring a non-empty adapter keeps the loops below from running on an
                        // empty page, which leaves selectedItems at 0 and leads to the toast.
                        if (lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0) {
                            count = lv.getAdapter().getCount();
                            for (int i = 0; i < count; i++) {
                                if (lv.isItemChecked(i)) {
                                    selectedItems++;
                                }
                            }
                            if (selectedItems > 0) {
                                // On the dialog path nothing is deleted here; the dialog's Yes
                                // button does the work later.
                                if (!main.appState.dontShowDeleteAlert) {
                                    confirmDelete(which, lv, txt);
                                } else {
                                    // Same steps as confirmDelete's Yes button: delete by row id,
                                    // reload cursors, swap the matching cursor into the adapter,
                                    // and show the empty text if every row was removed.
                                    main.needsRestore = true;
                                    for (int i = 0; i < count; i++) {
                                        if (lv.isItemChecked(i)) {
                                            switch (which) {
                                                case 0: {
                                                    main.bookmarkStore.deleteColorById(lv.getAdapter().getItemId(i));
                                                    break;
                                                }
                                                case 1: {
                                                    main.bookmarkStore.deleteBookmarkById(lv.getAdapter().getItemId(i));
                                                    break;
                                                }
                                                case 2: {
                                                    main.bookmarkStore.deleteNoteById(lv.getAdapter().getItemId(i));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    refreshCursors();
                                    switch (which) {
                                        case 0: {
                                            ColorCursorAdapter adapter = (ColorCursorAdapter) lv.getAdapter();
                                            adapter.changeCursor(colorCursor);
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                        case 1: {
                                            CheckListAdapter adapter = (CheckListAdapter) lv.getAdapter();
                                            adapter.changeCursor(bookmarkCursor);
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                        case 2: {
                                            final NoteCursorAdapter adapter = (NoteCursorAdapter) lv.getAdapter();
                                            adapter.changeCursor(noteCursor);
                                            adapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                    if (selectedItems == count) {
                                        lv.setVisibility(View.GONE);
                                        txt.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached with 0 when there is no pager page, no adapter, no rows or no checked
                // row, so each of those cases gives the same "no items selected" toast.
                if (selectedItems == 0) {
                    Toast.makeText(TabsActivity.this, getResources().getString(R.string.app_message_no_items_selected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entering this screen before initialization sends the user to the splash screen unless a
        // Bible is loading, and always closes this activity. Any exception from starting the splash
        // is swallowed so finish still runs.
        if (!isInitialized) {
            if (!main.isLoading){
                try{
                    Intent intent = new Intent(this, SplashActivity.class);
                    setResult(1001,intent);
                    startActivity(intent);}catch(Exception exe){}
            }
            finish();
            return;
        }

        //Set the custom action bar
        getSupportActionBar().hide();

        // The default left-to-right bar is replaced by the right-to-left one only when a Bible is
        // current, recUid is not -1 and that Bible has rtl set.
        LayoutInflater inflater = (LayoutInflater) main.appContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout abLayout = (LinearLayout) inflater.inflate(R.layout.action_bar_tabs, null);
        if (main.currentBible != null && main.appState.recUid != -1) {
            abLayout = (LinearLayout) inflater.inflate(main.currentBible.rtl ? R.layout.action_bar_tabs_rtl : R.layout.action_bar_tabs, null);
        }
        // The content view must be in place before the findViewById calls below, and ll_ab must
        // exist before the action bar layout is added to it.
        setContentView(R.layout.activities_tabs);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ll_main);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.white80_color));
        LinearLayout abContainer = (LinearLayout) findViewById(R.id.ll_ab);
        abContainer.addView(abLayout);
        setupActionBar();

        final CheckBox colorsTab = (CheckBox) findViewById(R.id.tab_colors);
        final CheckBox bookmarksTab = (CheckBox) findViewById(R.id.tab_bookmarks);
        final CheckBox notesTab = (CheckBox) findViewById(R.id.tab_notes);
        final View colorsUnderline = findViewById(R.id.underline_colors);
        final View bookmarksUnderline = findViewById(R.id.underline_bookmarks);
        final View notesUnderline = findViewById(R.id.underline_notes);

        // Bundle.getInt returns 0 when the key is missing, so extras without "tab" open the colors
        // page. With no extras at all, the earlier static value is kept.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentTab = extras.getInt("tab");
        }

        // The pager gets no adapter here; onResume sets one each time the screen returns.
        pager = (ViewPager) findViewById(R.id.pager);
        // Each tab sets the static page, moves the pager and repaints all three tabs. Once the
        // page listener is attached, a real page change also runs onPageSelected, which applies
        // the same highlight.
        colorsTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentTab = 0;
                pager.setCurrentItem(currentTab);
                allSelected =false;
                highlightTab(colorsTab, colorsUnderline);
                unhighlightTab(bookmarksTab, bookmarksUnderline);
                unhighlightTab(notesTab, notesUnderline);
            }
        });

        bookmarksTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentTab = 1;
                pager.setCurrentItem(currentTab);
                allSelected =false;
                highlightTab(bookmarksTab, bookmarksUnderline);
                unhighlightTab(colorsTab, colorsUnderline);
                unhighlightTab(notesTab, notesUnderline);
            }
        });

        notesTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentTab = 2;
                pager.setCurrentItem(currentTab);
                allSelected =false;
                highlightTab(notesTab, notesUnderline);
                unhighlightTab(colorsTab, colorsUnderline);
                unhighlightTab(bookmarksTab, bookmarksUnderline);
            }
        });

        // Paints the tabs for the starting page. A currentTab outside 0 to 2 matches no case and
        // leaves every tab in its layout state.
        switch (currentTab) {
            case 0: {
                highlightTab(colorsTab, colorsUnderline);
                unhighlightTab(bookmarksTab, bookmarksUnderline);
                unhighlightTab(notesTab, notesUnderline);
                break;
            }
            case 1: {
                highlightTab(bookmarksTab, bookmarksUnderline);
                unhighlightTab(colorsTab, colorsUnderline);
                unhighlightTab(notesTab, notesUnderline);
                break;
            }
            case 2: {
                highlightTab(notesTab, notesUnderline);
                unhighlightTab(colorsTab, colorsUnderline);
                unhighlightTab(bookmarksTab, bookmarksUnderline);
                break;
            }
        }
        // Opening the database and loading cursors here and again in onResume means two sets of
        // cursors are created on first start; onResume closes the onCreate set before loading.
        database.initialize(this);
        database.ensureOpen();
        loadCursors();
        // Swipes go through here, so the tabs, currentTab and the select-all toggle follow the
        // page the user drags to, just as tab clicks do.
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                allSelected = false;
                currentTab = position;
                switch (currentTab){
                    case 0:{
                        highlightTab(colorsTab, colorsUnderline);
                        unhighlightTab(bookmarksTab, bookmarksUnderline);
                        unhighlightTab(notesTab, notesUnderline);
                        break;
                    }
                    case 1:{
                        highlightTab(bookmarksTab, bookmarksUnderline);
                        unhighlightTab(colorsTab, colorsUnderline);
                        unhighlightTab(notesTab, notesUnderline);
                        break;}
                    case 2:{
                        highlightTab(notesTab, notesUnderline);
                        unhighlightTab(colorsTab, colorsUnderline);
                        unhighlightTab(bookmarksTab, bookmarksUnderline);
                        break;}
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    int currentPos = pager.getCurrentItem();
                }
            }
        };

        // The listener is added after the tabs are painted, so the initial highlight above does
        // not pass through onPageSelected.
        pager.addOnPageChangeListener(pageListener);


    }

    /**
     * Closes the cursors and the database while the screen is hidden. Page adapters still hold the
     * closed cursors until onResume replaces the whole pager adapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        android.util.Log.e("101500", "onPause");
        closeCursors();
        database.closeDatabase();
    }


    /**
     * ensureOpen runs first because loadCursors queries the database. closeCursors drops any
     * cursors left from onCreate on the first start.
     */
    @Override
    public void onResume() {
        super.onResume();
        database.ensureOpen();
        closeCursors();
        loadCursors();
        // A new adapter makes the pager rebuild every page from the cursors just loaded, rather
        // than reusing pages tied to closed cursors.
        pagerAdapter = new  TabsActivity.TabPagerAdapter(this, tabIndices);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentTab);
        // With three pages, a limit of 3 keeps all of them built, so getPageView can find the
        // shown page for the select and delete buttons.
        pager.setOffscreenPageLimit(3);
    }

    /**
     * Inner class that builds the three list pages and records each one in pageViews by position,
     * so the action bar handlers can reach the shown page's ListView and empty text.
     */
    public class TabPagerAdapter extends PagerAdapter {

        SparseArray<View> pageViews = new SparseArray<View>();
        int[] tabTypes;
        LayoutInflater inflater;

        public TabPagerAdapter(Context context, int[] tabTypes) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.tabTypes = tabTypes;
        }

        /**
         * Returns null for -1 or for a position with no page in pageViews, since SparseArray.get
         * returns null for a missing key.
         */
        public View getPageView(int position){
            View v =null;
            if(position != -1){
                v = pageViews.get(position);
            }
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
            pageViews.remove(position);
        }

        @Override
        public int getCount() {
            return tabTypes != null ? tabTypes.length : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LinearLayout viewLayout = (LinearLayout) inflater.inflate(R.layout.tabs_pager_item,
                    container, false);
            final ListView lv = (ListView) viewLayout.findViewById(R.id.list);
            final TextView txt = (TextView) viewLayout.findViewById(R.id.txt);
            Cursor currentCursor = null;
            switch (position) {
                case 0:{
                    currentCursor = colorCursor;
                    if (currentCursor != null && currentCursor.getCount() > 0) {
                        ColorCursorAdapter adapter = new ColorCursorAdapter(R.layout.row_color, currentCursor, lv);
                        lv.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    break;}
                case 1:{
                    currentCursor = bookmarkCursor;
                    if (currentCursor != null && currentCursor.getCount() > 0) {
                        CheckListAdapter adapter = new CheckListAdapter(R.layout.row_bookmark, currentCursor, lv);
                        lv.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    break;}
                case 2:{
                    currentCursor = noteCursor;
                    if (currentCursor != null && currentCursor.getCount() > 0) {
                        NoteCursorAdapter adapter = new NoteCursorAdapter(R.layout.row_note, currentCursor, lv);
                        lv.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    break;}
            }

            // A null or zero-row cursor shows the empty text. Such a page has no click listeners,
            // and the select and delete buttons skip it.
            if (currentCursor == null || currentCursor.getCount() == 0) {
                lv.setVisibility(View.GONE);
                txt.setVisibility(View.VISIBLE);
            } else {
                // If the list runs in modal multi-choice mode, returning false from
                // onCreateActionMode stops the contextual action mode from starting; checked rows
                // are read later through isItemChecked.
                lv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return true;
                    }
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    }
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
                // id is the row id from the page's cursor adapter, the same id the delete paths
                // pass to bookmarkStore.
                lv.setOnItemClickListener(new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int rowPosition, long id) {
                        Database.VerseRef verseRef = null;
                        // This switches on the page position captured from instantiateItem, not on
                        // the clicked row index rowPosition; the row's database id arrives as id.
                        switch (position) {
                            case 0:
                                verseRef = main.bookmarkStore.getColorEntry(id);
                                break;
                            case 1:
                                verseRef = main.bookmarkStore.getBookmark(id);
                                break;
                            case 2:
                                verseRef = main.bookmarkStore.getNote(id);
                                break;
                        }

                        // When no entry is found for the id, nothing in main.appState changes and
                        // the screen stays open.
                        if (verseRef != null) {
                            main.appState.lastVerseIndex = -1;
                            // The entry's record id becomes the reading position, and its depth
                            // from main.database sets main.currentMode.
                            main.appState.recUid = verseRef.recId;
                            main.currentMode = main.database.getDepth(main.appState.recUid);

                            // Only at depth 3 is a verse number kept and a scroll requested; at
                            // other depths lastVerseIndex stays -1 as set above.
                            if (main.currentMode == 3) {
                                main.appState.lastVerseIndex = (int) verseRef.verseNum;
                                main.scrollPending = true;
                            }
                            // Sets the restore flag as the delete paths do, then closes this
                            // screen to go back to the reading view.
                            main.needsRestore = true;
                            finish();
                        }
                        return;
                    }
                });
                lv.setVisibility(View.VISIBLE);
                txt.setVisibility(View.GONE);
            }
            // Both steps are needed: the pager shows only views added to the container, and the
            // action bar handlers find pages only through pageViews.
            container.addView(viewLayout);
            pageViews.put(position, viewLayout);
            return viewLayout;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (LinearLayout) object;
        }
    }
}
