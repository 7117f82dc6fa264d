/*
 * Builds and refreshes the app's custom action bar and tracks how many verse rows the user has
 * selected on the current page. Static state inherited from main decides which of three bar
 * layouts is inflated into actionBarLayout: the selection count, currentMode, currentBible and
 * AppSettings.recUid. Verse rows on a page are found by view id 50000 plus a zero-based index, and
 * each row has a companion view at that id plus 10000. Selection toggles go through
 * adjustSelectionCount or resetSelectionCount. Callers then run updateActionBar so the bar
 * switches between the browsing and selection layouts.
 */
package com.raldanex.apps.holybible;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;

/**
 * Extending main lets the static members used here without qualification (pageAdapter, database,
 * appContext, pager, currentMode and others) resolve through the superclass.
 */
public class ActionBarManager extends main {

    /**
     * These are the three bar layouts. Each inflated layout is tagged with its constant's name as
     * a string, so updateActionBar can read back which one is currently shown.
     */
    private enum ActionBarState {
        INHOME, INBIBLE, INSELECT
    }

    /**
     * Container whose child 0 is the inflated bar. It is dereferenced without a null check in
     * updateActionBar, so it must be assigned before that method runs.
     */
    public static LinearLayout actionBarLayout;
    /**
     * Number of selected verse rows, kept by counting toggle calls rather than by scanning the
     * views. Any value above zero makes updateActionBar choose the selection layout.
     */
    private static int selectedCount;


    /**
     * Zeroes only the counter and leaves row views untouched. clearSelectedViews calls this after
     * clearing the views.
     */
    public static void resetSelectionCount() {
        selectedCount = 0;
        notifySelectionChanged();
    }

    /**
     * Walks the verse rows of the page for AppSettings.recUid and clears the selected state on
     * each row's first child. It then hides the row's companion view and resets the count, even
     * when the page view does not exist.
     */
    public static void clearSelectedViews() {

        // deselect previous views
        final View pageView = pageAdapter.getPageView((int) AppSettings.recUid);
        if (pageView != null) {
            // Indexes 0 to 250 cover up to 251 rows; for example, index 0 is view id 50000 and
            // index 250 is 50250.
            for (int i = 0; i <= 250; i++) {
                final LinearLayout verseRow = (LinearLayout) pageView.findViewById(50000 + i);
                if (verseRow != null) {
                    LinearLayout verseBlock;
                    verseBlock = (LinearLayout) verseRow.getChildAt(0);
                    if (verseBlock != null && verseBlock.isSelected()) {
                        // After deselecting, the companion view at row id plus 10000 (row 50004
                        // uses 60004) is set INVISIBLE so the slide-up animation plays. A posted
                        // task sets it GONE 300 ms later so it stops taking layout space.
                        verseBlock.setSelected(false);
                        ((LinearLayout) pageView.findViewById(verseRow.getId() + 10000)).setAnimation(AnimationUtils.loadAnimation(appContext, R.anim.move_up_50dp));
                        ((LinearLayout) pageView.findViewById(verseRow.getId() + 10000)).setVisibility(View.INVISIBLE);
                        ((LinearLayout) pageView.findViewById(verseRow.getId() + 10000)).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((LinearLayout) pageView.findViewById(verseRow.getId() + 10000)).setVisibility(View.GONE);
                            }
                        }, 300L);
                    }
                } else {
                    // Rows are expected to have contiguous ids, so the first missing id ends the
                    // scan.
                    break;
                }
            }
        }

        // Runs outside the null check, so the counter is zeroed even when no page view was found.
        resetSelectionCount();

    }

    /**
     * Opens the newest bookmark of the current bible. It returns false only when
     * getLatestBookmarkId gives -1, and true otherwise. currentBible must be non-null here.
     */
    public static boolean goToQuickBookmark() {

        // go to the latest bookmark for the current bible
        long bookmarkId = bookmarkStore.getLatestBookmarkId(currentBible.bibleId);
        if (bookmarkId != -1) {

            Database.VerseRef bookmark = bookmarkStore.getBookmark(bookmarkId);
            // If the bookmark is in the record already on screen, the method only scrolls. A
            // different record switches mode and content instead.
            if (AppSettings.recUid == bookmark.recId) {

                // bookmarked record is already shown, just scroll to the verse
                View pageView = pageAdapter.getPageView((int) bookmark.recId);
                if (pageView != null) {
                    ScrollView sv = pageView.findViewById(R.id.sv);
                    if (sv != null) {
                        // The verse view id is verseNum plus 50000, so verseNum is the zero-based
                        // row index. For example, verseNum 4 finds id 50004, which
                        // getSelectedVerses would report as number "5".
                        LinearLayout verseLL = (LinearLayout) sv.findViewById((int) bookmark.verseNum + 50000);
                        if (verseLL != null) {
                            // If the page, scroll view or row is missing, nothing scrolls, but the
                            // method still returns true.
                            sv.setScrollY(verseLL.getTop());
                        }
                    }
                }
            }
            else {

                // different record
                AppSettings.lastVerseIndex = -1;
                // The record's depth becomes the mode. Depth 3 is the level whose pages live in
                // the pager, and other depths show a headline list.
                currentMode = database.getDepth(bookmark.recId);
                AppSettings.recUid = bookmark.recId;

                if (currentMode == 3) {
                    AppSettings.lastVerseIndex = (int) bookmark.verseNum;
                    // Linear search for the record among the pager's page ids. If no id matches,
                    // the pager stays on its current page. Passing false to setCurrentItem jumps
                    // without a smooth scroll.
                    for (int j = 0; j < pageIds.length; j++) {
                        if (pageIds[j] == AppSettings.recUid) {
                            pager.setCurrentItem(j, false);
                            break;
                        }
                    }
                } else {
                    // Loads the record's child titles into the shared headlines field and hands
                    // the same list to the adapter.
                    headlineAdapter.setItems(headlines = database.getChildTitles(AppSettings.recUid), true);
                }

                // This is called in both branches, after recUid and currentMode are updated,
                // so the visible views match the new record.
                updateViewVisibility(false);

            }

            return true;

        } else {

            return false;

        }

    }

    public static int getSelectedCount() {
        return selectedCount;
    }

    // return the first currently visible verse at the near top of the scroll position
    public static int getVerseAtScroll() {

        // Stays -1 in four cases: the page, scroll view or header is missing; no row passes the
        // test; or the first passing row is index 0.
        int firstVerse = -1;
        View pageView = pageAdapter.getPageView((int) AppSettings.recUid);

        if (pageView != null) {

            ScrollView sv = pageView.findViewById(R.id.sv);
            LinearLayout headerLayout = pageView.findViewById(R.id.header_layout);

            if (sv != null && headerLayout != null) {

                // The header height is added to each row's bottom edge before comparing with the
                // scroll offset.
                int headerHeight = headerLayout.getHeight();

                // scan the verse rows of this chapter
                for (int i = 0; i <= 250; i++) {
                    LinearLayout verseRow = (LinearLayout) pageView.findViewById(50000 + i);
                    if (verseRow != null) {
                        // Picks the first row whose bottom edge plus the header height has reached
                        // the scroll offset. For example, with a header of 100, row y 400 and
                        // height 80, the sum is 580, which is at or past a scrollY of 550, so that
                        // row's index is returned.
                        if (verseRow.getY() + verseRow.getHeight() + headerHeight >= sv.getScrollY()) {
                            // A match on index 0 gives up rather than returning 0, so the caller
                            // gets -1 in that case.
                            if (i == 0) {
                                break;
                            }
                            else {
                                return i;
                            }
                        }
                    }
                }

            }
        }

        return firstVerse;

    }

    /**
     * One selected verse: the text shown in its row and its one-based verse number as a string.
     */
    static class VerseItem {
        String text;
        String number;
    }

    /**
     * Collects selected rows in row order by the same id scan as clearSelectedViews. pageView is
     * used without a null check, so the current record's page must exist.
     */
    public static ArrayList<VerseItem> getSelectedVerses(){

        ArrayList<VerseItem> list = new ArrayList<>();

        justifyTextView verseTextView;
        View pageView = pageAdapter.getPageView((int) AppSettings.recUid);

        for (int i = 0; i <= 250; i++) {
            LinearLayout verseRow = (LinearLayout) pageView.findViewById(50000 + i);
            if (verseRow != null) {
                LinearLayout verseBlock = (LinearLayout) verseRow.getChildAt(0);
                if (verseBlock != null && verseBlock.isSelected()) {
                    // In right-to-left bibles the layout places the verse text as child 0 of the
                    // block; otherwise it is child 2. Both are cast to justifyTextView.
                    if ((currentBible != null) && (AppSettings.recUid != -1) && currentBible.rtl) {
                        verseTextView = (justifyTextView) verseBlock.getChildAt(0);
                    } else {
                        verseTextView = (justifyTextView) verseBlock.getChildAt(2);
                    }
                    VerseItem item = new VerseItem();
                    item.text = verseTextView.getText().toString();
                    // The row index is zero-based, so index 4 becomes verse number "5".
                    item.number = Integer.toString(i + 1);
                    list.add(item);
                }
            }else{
                break;
            }

        }

        return list;

    }


    /**
     * Adds or removes one selection per toggle. The caller then has to run updateActionBar for the
     * bar to switch layouts.
     */
    public static void adjustSelectionCount(final boolean adding) {

        selectedCount = adding ? selectedCount+1 : selectedCount-1;
        notifySelectionChanged();

    }

    /**
     * The body is empty; both count-changing methods call it after updating selectedCount.
     */
    private static void notifySelectionChanged() {
    }

    /**
     * Works in two phases. First it replaces the bar layout only if the wanted state differs from
     * the tag on the current child. Then it restyles the bible bar and sets bar visibility. The
     * initializing flag decides whether the slide and fade animations play on verse pages.
     */
    public static void updateActionBar(boolean initializing) {

        LinearLayout newActionBarLayout = null;
        ActionBarState newStatus, currentStatus = null;
        LayoutInflater inflater = (LayoutInflater) appContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // --------------------------------------------------------------------------------------------------------------
        // --------------------------------------------------------------------------------------------------------------


        // update the layout if needed

        newStatus =  (selectedCount > 0) ? ActionBarState.INSELECT : (currentMode == -1 ? ActionBarState.INHOME : ActionBarState.INBIBLE);
        // With no child present, currentStatus stays null and differs from every state, so the
        // first call always inflates a layout.
        if (actionBarLayout.getChildCount() > 0) {
            // Any tag other than the two literals below is treated as INSELECT.
            String status = (String)actionBarLayout.getChildAt(0).getTag();
            if (status.equals("INBIBLE")) {
                currentStatus = ActionBarState.INBIBLE;
            } else if (status.equals("INHOME")) {
                currentStatus = ActionBarState.INHOME;
            } else {
                currentStatus = ActionBarState.INSELECT;
            }
        }


        // When the state is unchanged, the existing views and their listeners are kept. The
        // styling phase below still runs.
        if (newStatus != currentStatus) {

            // remove old layouts
            actionBarLayout.removeAllViews();

            switch (newStatus) {

                case INHOME: {

                    // get the action bar
                    newActionBarLayout = (LinearLayout) inflater.inflate(StorageLocator.isRtlLocale() ? R.layout.action_bar_custom_home_rtl : R.layout.action_bar_custom_home, null);
                    // The tag text must match the literals compared at the top of this method.
                    newActionBarLayout.setTag("INHOME");

                    final View viewBuy = newActionBarLayout.findViewById(R.id.ab_ll_buy);
                    final View viewHome = newActionBarLayout.findViewById(R.id.ab_ll_home);
                    final View viewMenuLeft = newActionBarLayout.findViewById(R.id.ab_ll_menu_left);
                    final TextView txtTitle =  newActionBarLayout.findViewById(R.id.app_name);

                    // auto size
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(txtTitle, 10, 18, 1, TypedValue.COMPLEX_UNIT_SP);


                    // event listeners

                    viewMenuLeft.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // Each of the three layouts wires the same left button to open the
                            // navigation drawer.
                            DrawerMenu.drawerLayout.openDrawer(Gravity.LEFT, true);
                        }
                    });

                    viewBuy.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // appContext is cast to Activity, so this click needs appContext to be
                            // an Activity.
                            BillingManager.showRemoveAdsDialog((Activity) appContext);
                        }
                    });

                    viewHome.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            Dialogs.showPromoDialog(appContext, true);
                        }
                    });

                    break;
                }

                case INBIBLE: {

                    // get the action bar
                    View actionBar = newActionBarLayout = (LinearLayout) inflater.inflate(R.layout.action_bar_custom_default, null);
                    // The default layout is inflated first. It is re-inflated with the
                    // right-to-left choice only when a bible and a record are known; otherwise the
                    // left-to-right layout stays.
                    if (currentBible != null && AppSettings.recUid != -1) {
                        actionBar = newActionBarLayout = (LinearLayout) inflater.inflate((currentBible.rtl) ? R.layout.action_bar_custom_default_rtl : R.layout.action_bar_custom_default, null);
                    }
                    // The tag is set on the final layout, whichever of the two inflations produced
                    // it.
                    newActionBarLayout.setTag("INBIBLE");

                    final View viewBack = actionBar.findViewById(R.id.ab_ll_back);
                    final View viewSpinner = actionBar.findViewById(R.id.ab_spinner_ll);
                    final View viewBookmarks = actionBar.findViewById(R.id.ab_ll_bookmarks);

                    final View viewMenuLeft = actionBar.findViewById(R.id.ab_ll_menu_left);


                    // event listeners

                    viewMenuLeft.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            DrawerMenu.drawerLayout.openDrawer(Gravity.LEFT, true);
                        }
                    });

                    viewBack.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            navigateUp();
                        }
                    });


                    viewSpinner.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            Dialogs.showHomeMenu(appContext);
                        }
                    });

                    viewBookmarks.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {

                            // A false result means the current bible has no bookmark, so a short
                            // toast says so.
                            if (!ActionBarManager.goToQuickBookmark()) {
                                // no bookmarks to go to
                                Toast.makeText(appContext, appContext.getResources().getString(R.string.app_no_quick_bookmark), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    viewBookmarks.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v)
                        {

                            // The long click counts as handled only when showBookmarkList returns
                            // true.
                            return Dialogs.showBookmarkList(appContext);

                        }
                    });

                    break;
                }

                case INSELECT: {
                    View actionBar = newActionBarLayout = (LinearLayout) inflater.inflate(R.layout.action_bar_custom_select_mode, null);
                    if (currentBible != null && AppSettings.recUid != -1) {
                        actionBar = newActionBarLayout = (LinearLayout) inflater.inflate((currentBible.rtl) ? R.layout.action_bar_custom_select_mode_rtl : R.layout.action_bar_custom_select_mode, null);
                    }
                    newActionBarLayout.setTag("INSELECT");

                    final View viewBack = actionBar.findViewById(R.id.ab_ll_back);
                    final View viewShare = actionBar.findViewById(R.id.ab_ll_share);
                    final View viewCopy = actionBar.findViewById(R.id.ab_ll_copy);
                    final View viewFill = actionBar.findViewById(R.id.ab_ll_fill);

                    final View viewMenuLeft = actionBar.findViewById(R.id.ab_ll_menu_left);


                    // event listeners

                    viewMenuLeft.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            DrawerMenu.drawerLayout.openDrawer(Gravity.LEFT, true);
                        }
                    });

                    viewBack.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // Clearing the selection makes the following updateActionBar see a
                            // count of 0 and swap to the bible or home layout. clearSelectedViews
                            // resets the count again after deselecting the rows.
                            ActionBarManager.resetSelectionCount();
                            ActionBarManager.clearSelectedViews();
                            ActionBarManager.updateActionBar(false);
                        }
                    });

                    viewCopy.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // construct the current verse/s data
                            BibleDatabase.TitleNode book = null;
                            // The chapter is the current record's title, and the book is that
                            // chapter's parent title.
                            BibleDatabase.TitleNode chapter = database.getTitle(AppSettings.recUid);
                            if (chapter != null) {
                                book = database.getTitle(chapter.parentId);
                            }
                            ArrayList<ActionBarManager.VerseItem> verses = ActionBarManager.getSelectedVerses();
                            String versesTxt = "";

                            String versesNum = "";
                            if (verses != null) {
                                for (int i = 0; i < verses.size(); i++) {
                                    if (verses.get(i).text != null) {
                                        versesTxt += verses.get(i).text;
                                        versesTxt += "\n";
                                        versesNum += verses.get(i).number;
                                        versesNum += ",";
                                    }
                                }
                            }
                            // Strips the trailing comma left by the loop; for example, "3,4,"
                            // becomes "3,4".
                            versesNum = versesNum.substring(0, versesNum.length() - 1);

                            // compile the final string

                            // content
                            String finalCopyString = versesTxt;
                            finalCopyString += "\n";

                            // reference
                            finalCopyString += book.name;
                            finalCopyString += " - ";
                            finalCopyString += chapter.name;
                            finalCopyString += ":";
                            finalCopyString += versesNum;
                            finalCopyString += "\n\n";

                            // app intro
                            finalCopyString += appContext.getResources().getString(R.string.app_message_widget_share_part).replaceFirst(", ", "");
                            finalCopyString += " ";
                            finalCopyString += appContext.getResources().getString(R.string.app_name);
                            finalCopyString += ", ";
                            finalCopyString += "https://play.google.com/store/apps/details?id=com.raldanex.apps.holybible";

                            // copy
                            StorageLocator.copyToClipboard(appContext, finalCopyString);
                            // The confirmation toast uses the widget's copy message string.
                            Toast.makeText(appContext, R.string.app_message_widget_verse_copy, Toast.LENGTH_SHORT).show();

                        }
                    });

                    viewShare.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            String versesNum = "";
                            BibleDatabase.TitleNode book = null;
                            BibleDatabase.TitleNode chapter = database.getTitle(AppSettings.recUid);
                            if (chapter != null) {
                                book = database.getTitle(chapter.parentId);
                            }
                            ArrayList<ActionBarManager.VerseItem> verses = ActionBarManager.getSelectedVerses();
                            String versesTxt = "";
                            if (verses != null) {
                                for (int i = 0; i < verses.size(); i++) {
                                    if (verses.get(i).text != null) {
                                        versesTxt += verses.get(i).text;
                                        versesTxt += "\n";
                                        versesNum += verses.get(i).number;
                                        versesNum += ",";
                                    }
                                }
                            }
                            if (book != null) {
                                // The regex drops only a trailing comma, so "5,6," becomes "5,6"
                                // and an empty list stays empty. The image is shared only when the
                                // book title was found.
                                StorageLocator.shareVerseImage(appContext, book.name, chapter.name, versesNum.replaceAll(",$", ""), versesTxt);
                            }
                        }
                    });

                    viewFill.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            // show the color picker dialog
                            Dialogs.showPaletteDialog(appContext, currentBible.bibleId, AppSettings.recUid, -1, null);
                        }
                    });

                    break;
                }
            }


            // animate changes ?
            if (newStatus == ActionBarState.INSELECT) {
                actionBarLayout.setAnimation(AnimationUtils.loadAnimation(appContext, R.anim.fade_in));
            }
            if (currentStatus == ActionBarState.INSELECT) {
                actionBarLayout.setAnimation(AnimationUtils.loadAnimation(appContext, R.anim.fade_in));
            }

            // add new layout
            actionBarLayout.addView(newActionBarLayout);

        }


        // --------------------------------------------------------------------------------------------------------------
        // --------------------------------------------------------------------------------------------------------------


        // animations, etc...

        if (newStatus == ActionBarState.INBIBLE) {

            // bible mode

            ImageView imgBookmarks;
            ImageView imgBack;

            // This styling runs on every call in the bible state, not only after inflation, so
            // mode and theme changes reach an existing bar. On depth-3 pages the bar takes the
            // reading background color; other modes use the fixed bar color with dark icons.
            if (currentMode == 3) {

                actionBarLayout.getChildAt(0).setBackgroundColor(backgroundColor);

                // A dark theme on verse pages switches the menu, back and bookmark icons to their
                // white versions.
                if (isDarkTheme) {

                    ((ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_menu_left)).setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_menu_left_white));

                    // The back icon is swapped only when a bible and record are known, the same
                    // condition that chose the right-to-left layout at inflation.
                    if ((currentBible != null) && (AppSettings.recUid != -1)) {
                        if (!currentBible.rtl) {
                            imgBack = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_back);
                            imgBack.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_back_white));
                        } else {
                            imgBack = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_back);
                            imgBack.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_back_white_rtl));
                        }
                    }

                    imgBookmarks = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_bookmarks);
                    imgBookmarks.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_bookmarks_white));

                } else {

                    ((ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_menu_left)).setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_menu_left));

                    if ((currentBible != null) && (AppSettings.recUid != -1)) {
                        if (!currentBible.rtl) {
                            imgBack = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_back);
                            imgBack.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_back_black));
                        } else {
                            imgBack = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_back);
                            imgBack.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_back_black_rtl));
                        }
                    }

                    imgBookmarks = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_bookmarks);
                    imgBookmarks.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_bookmarks));

                }

            } else {

                actionBarLayout.getChildAt(0).setBackgroundColor(appContext.getResources().getColor(R.color.ab_color));

                ((ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_menu_left)).setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_menu_left));

                if ((currentBible != null) && (AppSettings.recUid != -1)) {
                    if (!currentBible.rtl) {
                        imgBack = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_back);
                        imgBack.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_back_black));
                    } else {
                        imgBack = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_back);
                        imgBack.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_back_black_rtl));
                    }
                }

                imgBookmarks = (ImageView) actionBarLayout.getChildAt(0).findViewById(R.id.image_bookmarks);
                imgBookmarks.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ab_bookmarks));

            }

            // The two title views show the current record's name and its parent's name.
            TextView txtParent = (TextView)actionBarLayout.getChildAt(0).findViewById(R.id.textParent);
            TextView txtCurrent = (TextView)actionBarLayout.getChildAt(0).findViewById(R.id.textCurrent);
            BibleDatabase.TitleNode current = database.getTitle(AppSettings.recUid);

            if (current != null) {

                // current
                txtCurrent.setText(current.name);

                // parent
                BibleDatabase.TitleNode parent = database.getTitle(current.parentId);
                if (parent != null) {
                    txtParent.setVisibility(View.VISIBLE);
                    txtParent.setText(parent.name);
                } else {
                    // A record with no parent title hides the parent line entirely.
                    txtParent.setVisibility(View.GONE);
                }

                // auto size
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(txtParent, 8, 12, 1, TypedValue.COMPLEX_UNIT_DIP);

                // fit the current title once it is laid out
                final TextView finalTxtCurrent = txtCurrent;
                final TextView finalTxtParent = txtParent;
                // Posting defers the sizing until the view has been laid out.
                finalTxtCurrent.post(new Runnable() {
                    @Override
                    public void run() {

                        // The maximum is 16 sp expressed in dp and capped at 20, and the minimum
                        // is 14 or lower. At a size of 16 the range is 14 to 16. A size of 14 or
                        // 13 sets the minimum one below it, so the range never collapses to a
                        // single value.
                        int size = StorageLocator.pxToDp(StorageLocator.spToPx(16));
                        int maxSize = 20;
                        if (size > maxSize) {
                            size = maxSize;
                        }
                        int minSize = 14;
                        if (size < minSize) {
                            minSize = size;
                        }
                        if (size == minSize) {
                            minSize = size - 1;
                        }

                        // auto size the current title
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(finalTxtCurrent, minSize, size, 1, TypedValue.COMPLEX_UNIT_DIP);

                        // if the current title still wraps after auto resizing, hide the parent title
                        finalTxtCurrent.post(new Runnable() {
                            @Override
                            public void run() {
                                // A second post lets the line count reflect the auto-sized text. A
                                // title still on two or more lines hides the parent title to save
                                // room.
                                if (finalTxtCurrent.getLineCount() > 1) {
                                    finalTxtParent.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });

            }

            if (currentMode == 3) {
                // With hideActionBar on verse pages, the bar is hidden whenever it is visible. The
                // pager slide and bar fade play only while initializing.
                if (AppSettings.hideActionBar) {

                    // This acts only while the bar is visible, so repeated calls do not replay the
                    // hide.
                    if (actionBarLayout.getVisibility() == View.VISIBLE) {

                        // hide the action bar
                        if (initializing) {
                            pager.setAnimation(AnimationUtils.loadAnimation(appContext, R.anim.move_up));
                            pager.setVisibility(View.VISIBLE);
                            actionBarLayout.setAnimation(AnimationUtils.loadAnimation(appContext, R.anim.fade_out_quick));
                        }

                        // Hiding uses GONE, which the show branch below checks for.
                        actionBarLayout.setVisibility(View.GONE);

                    }

                } else {

                    // Only a GONE bar is shown again. When initializing, both the bar and the
                    // pager slide down.
                    if (actionBarLayout.getVisibility() == View.GONE) {

                        // show the action bar
                        if (initializing) {
                            actionBarLayout.setAnimation(AnimationUtils.loadAnimation(appContext, R.anim.move_down));
                            actionBarLayout.setVisibility(View.VISIBLE);
                            pager.setAnimation(AnimationUtils.loadAnimation(appContext, R.anim.move_down));
                            pager.setVisibility(View.VISIBLE);
                        } else {
                            actionBarLayout.setVisibility(View.VISIBLE);
                        }

                    }

                }

            } else {

                // Records at other depths ignore the hide setting and show the bar.
                if (actionBarLayout.getVisibility() == View.GONE) {
                    actionBarLayout.setVisibility(View.VISIBLE);
                }

            }

        } else if (newStatus == ActionBarState.INHOME || newStatus == ActionBarState.INSELECT) {

            // always ensure the action bar is visible

            if (actionBarLayout.getVisibility() == View.GONE) {
                // The home and selection bars are never hidden, so a bar left GONE from a verse
                // page is shown again.
                actionBarLayout.setVisibility(View.VISIBLE);
            }
        }

    }

}
