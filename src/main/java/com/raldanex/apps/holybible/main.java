/*
 * Runs the app's main screen, which shows one of three views picked by the static currentMode: the
 * translation list at -1, the verse pager at 3, and the headline list at any other value. Nearly
 * all screen state sits in static fields, so the listeners and other classes read and change it
 * through main. onCreate sends the user to SplashActivity until isInitialized is set; otherwise it
 * binds views before initPager and initListViews, because both use the static view fields.
 * onResume reopens the three databases that onStop closes, and rebuilds the background and pager
 * when needsRestore is set. Page selection recolours verse rows and recomputes reading progress on
 * a worker thread, then applies the view changes through runOnUiThread.
 */
package com.raldanex.apps.holybible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raldanex.apps.holybible.transform.FadeScaleTransformer;
import com.raldanex.apps.holybible.transform.FadeTransformer;
import com.raldanex.apps.holybible.transform.NoTransformer;
import com.raldanex.apps.holybible.transform.ParallaxSlideTransformer;
import com.raldanex.apps.holybible.transform.ParallaxTransformer;
import com.raldanex.apps.holybible.transform.RotateTransformer;
import com.raldanex.apps.holybible.transform.RotateYTransformer;
import com.raldanex.apps.holybible.transform.SlideOutTransformer;
import com.raldanex.apps.holybible.transform.ZoomOutTransformer;

import java.text.NumberFormat;

/**
 * Static fields belong to the class, not to one activity instance, so their values stay in place
 * when the activity is recreated until the process ends.
 */
public class main extends AppCompatActivity {

    public static DrawerMenu drawerMenu = new DrawerMenu();
    public static BibleDatabase database = null;
    public static Database bookmarkStore = null;
    public static ImageDatabase imageDatabase = null;
    public static boolean isLoading = false;
    public static Context appContext;
    public static boolean cancelLoading = false;
    /**
     * Time of the back press that armed exit on the translation list; onKeyDown compares the
     * current time against it using a 15000 ms window.
     */
    private static long lastBackPressTime;
    /**
     * Bible whose pages are open; its bibleId keys every progress and bookmark query, and its rtl
     * flag decides which row child holds the verse text.
     */
    public static BibleItem currentBible;
    /**
     * View mode: -1 is the translation list, 3 the verse pager, any other value the headline list;
     * navigateUp sets it from database.getDepth.
     */
    public static int currentMode = -1;
    /**
     * Set by onResume just before a programmatic page jump so the next onPageSelected skips the
     * interstitial; onPageSelected clears it on every call.
     */
    public static boolean scrollPending = false;
    public static boolean isResumed = false;
    public static ListView bibleListView;
    public static ListView headlineListView;
    public static LinearLayout navLayout;
    public static LinearLayout rootLayout;
    public static BookListAdapter bibleListAdapter;
    public static HeaderAdapter headlineAdapter;
    /**
     * Sorted translations shown in bibleListView; the context menu uses an item's list position as
     * its group id and indexes this array with it.
     */
    public static BibleItem[] bibleItems;
    /**
     * Child titles of appState.recUid shown in headlineListView; context menu group ids index this
     * array.
     */
    public static HeadlineItem[] headlines;
    public static AppSettings appState = new AppSettings();
    public static ViewPager pager;
    /**
     * Page ids in pager order; onPageSelected stores pageIds[pos] into appState.recUid, and
     * restoring a page searches this array for recUid.
     */
    public static long[] pageIds;
    public static VersePagerAdapter pageAdapter;
    /**
     * Unsorted source list; each refresh rebuilds bibleItems from it through
     * StorageLocator.sortTranslations.
     */
    public static BibleItem[] bibleList;
    /**
     * While false, onCreate opens SplashActivity and finishes instead of building the screen.
     */
    public static boolean isInitialized = false;
    public static int backgroundColor;
    public static int tintColor;
    public static int fontColor;
    /**
     * Set in onResume from the background's average colour; chooses the white icon variants for
     * the lock and hide buttons.
     */
    public static boolean isDarkTheme = false;
    public static ChapterInfo[] readTitles;
    public static Dialog dialog;
    /**
     * Tiled background built in onResume; onDestroy recycles its bitmap.
     */
    public static BitmapDrawable backgroundDrawable = null;
    public static PreferenceData crossPromo = new PreferenceData();
    public static SettingsData developerAlert = new SettingsData();
    public static VerseInfo[] breadcrumbs = null;

    /**
     * Set to 1 by the first back press on the translation list; a nonzero value plus a press
     * within 15 s of lastBackPressTime finishes the activity.
     */
    private static long exitArmed = 0;

    /**
     * When true at onResume, the background, colours and pager are rebuilt; onResume clears it at
     * the end of every call.
     */
    static boolean needsRestore = false;

    /**
     * Returns the context cast to Activity, or null for a null or non-Activity context;
     * updateWindowFlags depends on this when it reads the window from appContext.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else {
            return context instanceof Activity ? (Activity) context : null;
        }
    }

    /**
     * Needs bindViews first, since it uses the static list views. Registering both lists for
     * context menus is what routes long presses to onCreateContextMenu, and each adapter is built
     * over the current headlines and bibleItems arrays.
     */
    private void initListViews() {
        headlineAdapter = new HeaderAdapter(getApplicationContext(), headlines);
        headlineListView.setAdapter(headlineAdapter);
        headlineAdapter.notifyDataSetChanged();
        headlineListView.setOnItemClickListener(HomeMenuListener.headlineClick);
        registerForContextMenu(headlineListView);
        bibleListAdapter = new BookListAdapter(getApplicationContext(), bibleItems);
        bibleListView.setAdapter(bibleListAdapter);
        bibleListAdapter.notifyDataSetChanged();
        bibleListView.setOnItemClickListener(HomeMenuListener.bibleItemClick);
        registerForContextMenu(bibleListView);
    }

    /**
     * Chooses the page transformer from AppSettings.animation, where 0 to 8 map to the nine
     * transformer classes and any other value leaves the pager's transformer unchanged. It then
     * builds the adapter over pageIds, moves to the saved page and installs the page listener.
     */
    private void initPager() {
        switch(AppSettings.animation) {
            case 0:
                pager.setPageTransformer(true, new NoTransformer());
                break;
            case 1:
                pager.setPageTransformer(true, new FadeScaleTransformer());
                break;
            case 2:
                pager.setPageTransformer(true, new FadeTransformer());
                break;
            case 3:
                pager.setPageTransformer(true, new ZoomOutTransformer());
                break;
            case 4:
                pager.setPageTransformer(true, new ParallaxTransformer());
                break;
            case 5:
                pager.setPageTransformer(true, new ParallaxSlideTransformer());
                break;
            case 6:
                pager.setPageTransformer(true, new RotateYTransformer());
                break;
            case 7:
                pager.setPageTransformer(true, new RotateTransformer());
                break;
            case 8:
                pager.setPageTransformer(true, new SlideOutTransformer());
                break;
            default:
                break;
        }
        pageAdapter = new VersePagerAdapter(appContext, pageIds);
        pager.setAdapter(pageAdapter);
        // Keeps one page on each side of the current one alive, so the previous page's view can
        // still be found when a new page is selected.
        pager.setOffscreenPageLimit(1);
        // Only in verse mode: the first index whose id equals recUid becomes the current item
        // without animation; with pageIds {10, 11, 12} and recUid 11 the pager opens at index 1,
        // and with no match it stays at 0.
        if (pageIds != null && currentMode == 3) {
            for(int i = 0; i < pageIds.length; ++i) {
                if (pageIds[i] == appState.recUid) {
                    pager.setCurrentItem(i, false);
                    break;
                }
            }
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Index of the page under the finger when a drag began; onPageSelected uses it to find
            // the page being left. It holds 0 until the first drag.
            int dragStartPage;

            public void onPageScrolled(int pos, float frac, int pix) {
            }

            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    this.dragStartPage = main.pager.getCurrentItem();
                }
            }

            // Stores the new page id as recUid, drops any verse selection and refreshes the action
            // bar, then hands row restyling and the progress counts to a worker thread; ad
            // handling runs at the end.
            public void onPageSelected(int pos) {
                main.appState.recUid = main.pageIds[pos];
                // Right-to-left layout is only used when a bible is open and a real page id (not
                // -1) was selected.
                boolean rtl = main.currentBible != null && main.appState.recUid != -1L && main.currentBible.rtl;
                if (ActionBarManager.getSelectedCount() != 0) {
                    ActionBarManager.resetSelectionCount();
                }

                ActionBarManager.updateActionBar(false);
                // Page views are looked up by page id cast to int, not by pager position.
                final View pageView = main.pageAdapter.getPageView((int)main.appState.recUid);
                View prevPage = null;
                // No previous page is looked up when pageIds is missing or dragStartPage is past
                // its end.
                if (main.pageIds != null && this.dragStartPage < main.pageIds.length) {
                    prevPage = main.pageAdapter.getPageView((int)main.pageIds[this.dragStartPage]);
                }

                if (pageView != null) {
                    try {
                        // The chapter header, the first child of the text container's first child,
                        // is shown when the action bar is hidden and hidden otherwise; a page with
                        // a different layout throws and is left as it is.
                        LinearLayout contentLayout = (LinearLayout)((LinearLayout)pageView.findViewById(R.id.text_container)).getChildAt(0);
                        LinearLayout chapterView = (LinearLayout)contentLayout.getChildAt(0);
                        if (main.appState.hideActionBar) {
                            chapterView.setVisibility(View.VISIBLE);
                        } else {
                            chapterView.setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {
                    }

                    // Copied into effectively final locals so the anonymous thread and runnables
                    // can capture them.
                    boolean finalRtl = rtl;
                    View finalPrevPage = prevPage;
                    // The worker finds rows and runs the database counts off the UI thread, but
                    // queues every view change through runOnUiThread.
                    Thread t = new Thread() {
                        public void run() {
                            // Verse rows carry the ids 50000 + index
                            for(int i = 0; i <= 250; ++i) {
                                final LinearLayout verseRow = (LinearLayout)pageView.findViewById(50000 + i);
                                if (verseRow == null) {
                                    break;
                                }

                                final LinearLayout rowContent = (LinearLayout)verseRow.getChildAt(0);
                                if (rowContent != null) {
                                    main.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            rowContent.setClickable(!main.appState.lockClick);
                                            // Starts from transparent and takes the colour of the
                                            // third drawable in the row's state list; if the
                                            // background is not a StateListDrawable whose child 2
                                            // is a ColoredGradientDrawable, the exception is
                                            // logged and transparent is kept.
                                            int color = main.appContext.getResources().getColor(R.color.transparent);

                                            try {
                                                StateListDrawable stateList = (StateListDrawable)rowContent.getBackground();
                                                DrawableContainer.DrawableContainerState containerState = (DrawableContainer.DrawableContainerState)stateList.getConstantState();
                                                Drawable[] children = containerState.getChildren();
                                                color = ((ColoredGradientDrawable)children[2]).getColorValue();
                                            } catch (Exception e) {
                                                Log.e("101500", e.toString());
                                            }

                                            // Rebuilds the background with that one colour for
                                            // both states, so the row keeps its colour while
                                            // clickability follows lockClick.
                                            rowContent.setBackground(StorageLocator.createThemedButtonDrawable(5, 2, color, color, !main.appState.lockClick, false));
                                            TextView verseNumberView;
                                            View verseTextChild;
                                            // Right-to-left texts put the verse text first in the row,
                                            // so the child index of the text view differs from the
                                            // plain layout.
                                            if (!finalRtl) {
                                                verseNumberView = (TextView)rowContent.getChildAt(1);
                                                verseTextChild = rowContent.getChildAt(2);
                                            } else {
                                                verseNumberView = (TextView)rowContent.getChildAt(1);
                                                verseTextChild = rowContent.getChildAt(0);
                                            }

                                            justifyTextView verseTextView = (justifyTextView)verseTextChild;
                                            // Both texts get colour lists derived from the row
                                            // colour, matching the rebuilt background.
                                            verseNumberView.setTextColor(StorageLocator.createButtonTextColors(color, !main.appState.lockClick));
                                            verseTextView.setTextColor(StorageLocator.createButtonTextColors(color, !main.appState.lockClick));
                                        }
                                    });
                                }
                            }

                            LinearLayout bottomContainer = (LinearLayout)pageView.findViewById(R.id.bottom_container);
                            final TextView progressAllText = (TextView)bottomContainer.findViewById(R.id.progress_all_text);
                            final TextView progressAllTextInfo = (TextView)bottomContainer.findViewById(R.id.progress_all_text_info);
                            final TextView progressBookText = (TextView)bottomContainer.findViewById(R.id.progress_book_text);
                            final TextView progressBookTextInfo = (TextView)bottomContainer.findViewById(R.id.progress_book_text_info);
                            final ImageView lock = (ImageView)pageView.findViewById(R.id.img_lock);
                            final ImageView hide = (ImageView)pageView.findViewById(R.id.img_ab_hide);
                            // Lock icon shows the locked state when lockClick is set and unlocked
                            // otherwise; the white variants are used on a dark background, and the
                            // same rule picks the down or up arrow for the hide button.
                            final Drawable lockImage = main.appState.lockClick ? (main.isDarkTheme ? main.appContext.getResources().getDrawable(R.drawable.btn_lock_white) : main.appContext.getResources().getDrawable(R.drawable.btn_lock)) : (main.isDarkTheme ? main.appContext.getResources().getDrawable(R.drawable.btn_unlock_white) : main.appContext.getResources().getDrawable(R.drawable.btn_unlock));
                            final Drawable hideImage = main.appState.hideActionBar ? (main.isDarkTheme ? main.appContext.getResources().getDrawable(R.drawable.arrow_down_white) : main.appContext.getResources().getDrawable(R.drawable.arrow_down)) : (main.isDarkTheme ? main.appContext.getResources().getDrawable(R.drawable.arrow_up_white) : main.appContext.getResources().getDrawable(R.drawable.arrow_up));
                            View rowView;
                            // The page being left gets the same header rule, and any selected
                            // verse rows on it are deselected.
                            if (finalPrevPage != null) {
                                try {
                                    LinearLayout contentLayout = (LinearLayout)((LinearLayout)finalPrevPage.findViewById(R.id.text_container)).getChildAt(0);
                                    LinearLayout chapterView = (LinearLayout)contentLayout.getChildAt(0);
                                    if (main.appState.hideActionBar) {
                                        chapterView.setVisibility(View.VISIBLE);
                                    } else {
                                        chapterView.setVisibility(View.GONE);
                                    }
                                } catch (Exception ignored) {
                                }

                                for(int i = 0; i <= 250; ++i) {
                                    rowView = finalPrevPage.findViewById(50000 + i);
                                    if (rowView == null) {
                                        break;
                                    }

                                    final LinearLayout row = (LinearLayout)rowView;
                                    final LinearLayout rowContent = (LinearLayout)row.getChildAt(0);
                                    // Only rows still selected are touched, so pages with no
                                    // selection queue no UI work.
                                    if (rowContent != null && rowContent.isSelected()) {
                                        main.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                rowContent.setSelected(false);
                                                // The panel below a row has the row's id + 10000
                                                LinearLayout rowBottom = (LinearLayout)finalPrevPage.findViewById(row.getId() + 10000);
                                                rowBottom.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            }

                            // Progress has two scopes: the whole text of the current bible, and
                            // the children of the current page's parent.
                            BibleDatabase db = main.database;
                            long parentId = db.getParentId(main.appState.recUid);
                            int totalText = db.countTexts();
                            final int readText = main.bookmarkStore.getReadCount(main.currentBible.bibleId, totalText);
                            int totalChild = db.countChildren(parentId);
                            final int readChild = main.bookmarkStore.getChildReadCount(main.currentBible.bibleId, parentId, totalChild);
                            final int totalChildFinal = totalChild;
                            final float progressAll = main.bookmarkStore.getReadProgress(main.currentBible.bibleId, totalText);
                            final float progressBook = main.bookmarkStore.getChildReadProgress(main.currentBible.bibleId, parentId, totalChild);
                            // Zero fraction digits round percentages to whole numbers; a book
                            // progress of 42.6 with 120 of 280 children read shows "43%" and
                            // "(120/280)".
                            final NumberFormat formatter = NumberFormat.getNumberInstance();
                            formatter.setMinimumFractionDigits(0);
                            formatter.setMaximumFractionDigits(0);
                            main.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    lock.setImageDrawable(lockImage);
                                    hide.setImageDrawable(hideImage);
                                    progressBookText.setText(formatter.format(progressBook) + "%");
                                    progressBookTextInfo.setText("(" + readChild + "/" + totalChildFinal + ")");
                                    progressAllText.setText(formatter.format(progressAll) + "%");
                                    progressAllTextInfo.setText("(" + readText + "/" + totalText + ")");
                                }
                            });
                        }
                    };
                    t.start();
                }

                // Ads refresh on every selection; the interstitial is skipped once after an
                // onResume restore, because scrollPending is cleared right after.
                AdManager.refreshAds();
                if (!main.scrollPending) {
                    AdManager.showInterstitial();
                }
                main.scrollPending = false;
            }
        });
    }

    /**
     * Moves one level up the title tree: recUid becomes the parent title's id and currentMode that
     * parent's depth. With no title for recUid it returns to the translation list with recUid -1.
     * The headline list is hidden while its items are swapped, and the posted runnables run in
     * order, so the selection is set before the list shows again.
     */
    public static void navigateUp() {
        BibleDatabase.TitleNode parentNode = database.getTitle(appState.recUid);
        if (parentNode != null) {
            headlineListView.post(new Runnable() {
                public void run() {
                    headlineListView.setVisibility(View.INVISIBLE);
                }
            });
            // Remembers the title being left so the parent's child list reopens on it; if the
            // child list holds that id at index 4, index 4 is selected, and with no match index 0
            // is used.
            long selectedHeadlineId = appState.recUid;
            appState.recUid = parentNode.parentId;
            currentMode = database.getDepth(appState.recUid);
            headlines = database.getChildTitles(appState.recUid);
            headlineAdapter.setItems(headlines, true);
            int selectedHeadlineIndex = 0;

            int index;
            for(index = 0; headlines != null && index < headlines.length; ++index) {
                if (headlines[index].headlineId == selectedHeadlineId) {
                    selectedHeadlineIndex = index;
                    break;
                }
            }

            final int selectedHeadlineIndexFinal = selectedHeadlineIndex;
            headlineListView.post(new Runnable() {
                public void run() {
                    headlineListView.setSelection(selectedHeadlineIndexFinal);
                }
            });
            headlineListView.post(new Runnable() {
                public void run() {
                    headlineListView.setVisibility(View.VISIBLE);
                }
            });
            // A parent at depth -1 means the root was reached, so the translation list is rebuilt.
            if (currentMode == -1) {
                bibleItems = StorageLocator.sortTranslations(bibleList);
                bibleListAdapter.refreshBooks();
            }
        } else {
            currentMode = -1;
            appState.recUid = -1L;
            bibleItems = StorageLocator.sortTranslations(bibleList);
            bibleListAdapter.refreshBooks();
        }

        ActionBarManager.resetSelectionCount();
        updateViewVisibility(false);
        // Refresh ads on navigation change
        AdManager.refreshAds();
    }

    /**
     * Shows the views for currentMode and hides the rest, touching a view only when its visibility
     * differs; force is passed on to updateActionBar, and the drawer and window flags are
     * refreshed first.
     */
    public static void updateViewVisibility(boolean force) {
        ActionBarManager.updateActionBar(force);
        drawerMenu.refresh(appContext);
        updateWindowFlags();
        if (currentMode == -1) {
            if (navLayout.getVisibility() != View.VISIBLE) {
                navLayout.setVisibility(View.VISIBLE);
            }

            if (bibleListView.getVisibility() != View.VISIBLE) {
                bibleListView.setVisibility(View.VISIBLE);
            }

            if (headlineListView.getVisibility() == View.VISIBLE) {
                headlineListView.setVisibility(View.GONE);
            }

            if (pager.getVisibility() == View.VISIBLE) {
                pager.setVisibility(View.GONE);
            }
        } else if (currentMode == 3) {
            if (navLayout.getVisibility() == View.VISIBLE) {
                navLayout.setVisibility(View.GONE);
            }

            if (bibleListView.getVisibility() == View.VISIBLE) {
                bibleListView.setVisibility(View.GONE);
            }

            if (headlineListView.getVisibility() == View.VISIBLE) {
                headlineListView.setVisibility(View.GONE);
            }

            if (pager.getVisibility() != View.VISIBLE) {
                pager.setVisibility(View.VISIBLE);
            }
        } else {
            if (navLayout.getVisibility() != View.VISIBLE) {
                navLayout.setVisibility(View.VISIBLE);
            }

            if (bibleListView.getVisibility() == View.VISIBLE) {
                bibleListView.setVisibility(View.GONE);
            }

            if (headlineListView.getVisibility() != View.VISIBLE) {
                headlineListView.setVisibility(View.VISIBLE);
            }

            if (pager.getVisibility() == View.VISIBLE) {
                pager.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When appContext is not an Activity, getActivity returns null and the getWindow call throws;
     * the exception is swallowed and no flags change.
     */
    public static void updateWindowFlags() {
        Window window = null;

        try {
            window = getActivity(appContext).getWindow();
        } catch (Exception ignored) {
        }

        if (window != null) {
            try {
                // FLAG_KEEP_SCREEN_ON is always cleared first and added back only in verse mode
                // with keepScreenOn set.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {
            }

            try {
                if (appState.keepScreenOn && currentMode == 3) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Exception ignored2) {
            }
        }
    }

    /**
     * Has to run after setContentView; besides main's fields it fills the static layout fields of
     * DrawerMenu and ActionBarManager.
     */
    public void bindViews() {
        rootLayout = (LinearLayout)findViewById(R.id.layout_main);
        DrawerMenu.drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        ActionBarManager.actionBarLayout = (LinearLayout)findViewById(R.id.ll_ab);
        navLayout = (LinearLayout)findViewById(R.id.navi_layout);
        bibleListView = (ListView)findViewById(R.id.bibleView);
        headlineListView = (ListView)findViewById(R.id.headlineView);
        pager = (ViewPager)findViewById(R.id.pager);
    }

    /**
     * A child opened with request code 1000 that returns 1001 closes this activity too.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && resultCode == 1001) {
            try {
                finish();
            } catch (NullPointerException ignored) {
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The banner is removed and its request rebuilt so the ad is loaded again after the
     * configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("W/Ads_HOLY", "OnConfig Change");
        AdManager.removeBanner();
        AdManager.buildAdRequest();
        AdManager.refreshAds();
    }

    /**
     * Handles the ids added in onCreateContextMenu: 30000 deletes a translation, 30001 shows a
     * title description, 30002 opens the note editor, and 30003 toggles a bookmark. Each item's
     * group id is the list position of the pressed row. It returns true for every id, unknown ones
     * included.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case 30000:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View dialogView = LayoutInflater.from(this).inflate(R.layout.alerts_delete_message, null);
                builder.setView(dialogView);
                TextView checkText = (TextView)dialogView.findViewById(R.id.text);
                final CheckBox deleteFullCheckBox = (CheckBox)dialogView.findViewById(R.id.checkbox);
                checkText.setText(getString(R.string.app_message_deletebook));
                deleteFullCheckBox.setText(getString(R.string.app_message_checkbox_delete_full));
                deleteFullCheckBox.setVisibility(View.VISIBLE);
                builder.setCancelable(true);
                builder.setTitle(getString(R.string.app_item_download_delete_title));
                builder.setInverseBackgroundForced(true);
                builder.setPositiveButton(R.string.app_item_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The group id is the translation list position set in
                        // onCreateContextMenu.
                        BibleItem bible = bibleItems[item.getGroupId()];
                        if (bible != null) {
                            // The translation file is deleted in all cases; the bible's user data
                            // is deleted only when the full-delete box is ticked.
                            database.deleteFile(bible.fileName);
                            if (deleteFullCheckBox.isChecked()) {
                                bookmarkStore.deleteBible(bible.bibleId);
                            }

                            bibleItems = StorageLocator.sortTranslations(bibleList);
                            bibleListAdapter.refreshBooks();
                        }
                    }
                }).setNegativeButton(R.string.app_item_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create();
                builder.show();
                break;
            case 30001:
                Dialogs.showDescription(this, headlines[item.getGroupId()].headlineId);
                break;
            case 30002:
                // Passes -1L in the third id slot, the same value the bookmark calls in case 30003
                // use for a title.
                Dialogs.showNoteEditor(this, main.currentBible.bibleId, headlines[item.getGroupId()].headlineId, -1L, null);
                break;
            case 30003:
                if (!bookmarkStore.hasBookmark(currentBible.bibleId, headlines[item.getGroupId()].headlineId, -1L)) {
                    bookmarkStore.addBookmark(currentBible.bibleId, headlines[item.getGroupId()].headlineId, -1L, null);
                } else {
                    bookmarkStore.deleteBookmark(currentBible.bibleId, headlines[item.getGroupId()].headlineId, -1L);
                }

                // Reloads the child titles so the list reflects the new bookmark state.
                headlineAdapter.setItems(database.getChildTitles(appState.recUid), true);
                break;
            default:
                break;
        }

        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        // Opening from a random verse needs all three extras; the verse number arrives 1-based and
        // is stored 0-based, so "5" becomes lastVerseIndex 4.
        if (extras != null && extras.getString("RANDOM_VERSE_BIBLE") != null && extras.getString("RANDOM_VERSE_ID") != null && extras.getString("RANDOM_VERSE_VERSE_NUM") != null) {
            appState.curDbName = extras.getString("RANDOM_VERSE_BIBLE");
            appState.recUid = (new Long(extras.getString("RANDOM_VERSE_ID")));
            appState.lastVerseIndex = (new Integer(extras.getString("RANDOM_VERSE_VERSE_NUM")) - 1);
        }

        // Without initialization the splash screen starts and this activity finishes, skipping the
        // rest of setup.
        if (!isInitialized) {
            try {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
            } catch (Exception ignored) {
            }

            try {
                finish();
            } catch (Exception ignored2) {
            }
        } else {
            getSupportActionBar().hide();

            FirebaseAnalytics.getInstance(this);

            // Initialize ads
            AdManager.initialize(this);

            // appContext must be set before initPager, which builds the page adapter with it, and
            // before updateViewVisibility, which reads the window through it.
            setContentView(R.layout.activities_main);
            appContext = this;
            bindViews();
            initPager();

            // Build the ad request
            AdManager.buildAdRequest();

            DrawerMenu.setupDrawer(this);
            ActionBarManager.updateActionBar(false);
            new BillingManager(this);

            initListViews();
            updateViewVisibility(false);
            rootLayout.setBackgroundColor(tintColor);
            fontColor = StorageLocator.grayColor(true, appState.fontBrightness);
            // Both launch counters rise on each full start; on the first launch ever the user is
            // asked to download the default translation.
            appState.rateusLaunchCounter++;
            appState.launchCounterForever++;
            if (appState.launchCounterForever == 1L) {
                Dialogs.showDownloadConfirm(StorageLocator.findDefaultTranslation());
            }

            // Day count since the last check, using integer division by 86400000 ms per day; e.g.
            // 3.5 days elapsed gives 3. The cross download runs only when that whole-day count is
            // strictly greater than downloadEvery, otherwise the update check runs with the
            // current time.
            if ((System.currentTimeMillis() - appState.lastSuccessfulDownloadDate) / 86400000L > appState.downloadEvery) {
                CrossDownloadTask crossDownloadTask = new CrossDownloadTask(this, appContext);
                crossDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                UpdateCheckTask updateCheckTask = new UpdateCheckTask(this, appContext, System.currentTimeMillis());
                updateCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * For the translation list, Delete is offered only for an unlocked entry whose file exists;
     * info.id serves both as the array index and as the menu group id.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.bibleView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            if (bibleItems != null && info.id < bibleItems.length && !bibleItems[(int)info.id].locked && database.fileExists(bibleItems[(int)info.id].fileName)) {
                try {
                    menu.add((int)info.id, 30000, 0, "  " + this.getResources().getString(R.string.app_item_delete));
                } catch (Exception ignored) {
                }
            }
        }

        // For headlines, Description is offered only when the title has one, Note always, and the
        // bookmark item's label depends on whether the title is already bookmarked.
        if (v.getId() == R.id.headlineView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            if (database.getTitleInfo(main.headlines[(int)info.id].headlineId).description != null) {
                menu.add((int)info.id, 30001, 0, "  " + getString(R.string.app_item_description));
            }

            menu.add((int)info.id, 30002, 0, "  " + getString(R.string.app_item_note));
            if (!bookmarkStore.hasBookmark(currentBible.bibleId, main.headlines[(int)info.id].headlineId, -1L)) {
                menu.add((int)info.id, 30003, 0, "  " + getString(R.string.app_item_do_bookmark));
            } else {
                menu.add((int)info.id, 30003, 0, "  " + getString(R.string.app_item_delete_bookmark));
            }
        }
    }

    /**
     * Recycles the background bitmap; the try block keeps a failure there from escaping onDestroy.
     */
    public void onDestroy() {
        super.onDestroy();
        // Remove banner view on destroy
        AdManager.removeBanner();
        BillingManager.destroy();

        try {
            if (backgroundDrawable != null && backgroundDrawable.getBitmap() != null) {
                backgroundDrawable.getBitmap().recycle();
            }
        } catch (Exception ignored) {
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so back never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the translation list, back needs two presses: the first arms exit and shows a
            // toast, and a second within 15000 ms finishes. Presses at 0 s and 9 s exit, while
            // presses at 0 s and 20 s only re-arm and toast again.
            if (currentMode == -1) {
                if (exitArmed != 0L && System.currentTimeMillis() - lastBackPressTime < 15000L) {
                    try {
                        finish();
                    } catch (Exception ignored) {
                    }
                } else {
                    lastBackPressTime =  System.currentTimeMillis();
                    exitArmed = 1L;
                    Toast.makeText(this, R.string.app_message_exit, Toast.LENGTH_SHORT).show();
                }
            } else if (currentMode == 3 && ActionBarManager.getSelectedCount() > 0) {
                ActionBarManager.resetSelectionCount();
                ActionBarManager.clearSelectedViews();
                ActionBarManager.updateActionBar(false);
            } else {
                navigateUp();
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (DrawerMenu.drawerLayout.isDrawerOpen(Gravity.START)) {
                DrawerMenu.drawerLayout.closeDrawers();
            } else {
                DrawerMenu.drawerLayout.openDrawer(Gravity.LEFT);
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Clears the verse selection before saving, then records the verse at the current scroll
     * position so a later start can return to it.
     */
    public void onPause() {
        Log.e("102500", "OnPause");
        // Pause banner ads
        AdManager.pauseBanner();
        isResumed = false;
        super.onPause();
        ActionBarManager.clearSelectedViews();
        ActionBarManager.updateActionBar(false);
        appState.lastVerseIndex = ActionBarManager.getVerseAtScroll();
        appState.save();
    }

    /**
     * Reopens the three databases that onStop closed.
     */
    public void onResume() {
        // Resume banner ads
        AdManager.resumeBanner();
        isResumed = true;
        super.onResume();
        database.openDatabase();
        bookmarkStore.ensureOpen();
        imageDatabase.openDatabase();
        if (needsRestore) {
            // Loads the background drawable named from appState.background plus "_x", and falls
            // back to canvas_01_x when decoding yields null.
            Bitmap bgBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("drawable/" + appState.background + "_x", null, this.getPackageName()));
            if (bgBitmap == null) {
                bgBitmap = BitmapFactory.decodeResource(this.getResources(), getResources().getIdentifier("drawable/canvas_01_x", null, this.getPackageName()));
            }

            // Contrast, brightness, saturation (offset by 100) and hue are applied in this order,
            // each to the bitmap returned by the previous step.
            bgBitmap = StorageLocator.adjustBrightnessContrast(bgBitmap, appState.backgroundContrast, appState.backgroundBrightness);
            bgBitmap = StorageLocator.applySaturation(bgBitmap, appState.backgroundSaturation + 100);
            bgBitmap = StorageLocator.rotateHue(bgBitmap, appState.backgroundHue);
            backgroundDrawable = new BitmapDrawable(bgBitmap);
            backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // Average color of sample pixels from the top rows of the background
            backgroundColor = StorageLocator.averageColor(new int[]{
                    bgBitmap.getPixel(0, 0), bgBitmap.getPixel(1, 0), bgBitmap.getPixel(2, 0),
                    bgBitmap.getPixel(3, 0), bgBitmap.getPixel(4, 0), bgBitmap.getPixel(5, 0),
                    bgBitmap.getPixel(0, 3), bgBitmap.getPixel(1, 3), bgBitmap.getPixel(2, 3),
                    bgBitmap.getPixel(3, 3), bgBitmap.getPixel(4, 3), bgBitmap.getPixel(5, 3),
                    bgBitmap.getPixel(0, 5), bgBitmap.getPixel(1, 5), bgBitmap.getPixel(2, 5),
                    bgBitmap.getPixel(3, 5), bgBitmap.getPixel(4, 5), bgBitmap.getPixel(5, 5),
                    bgBitmap.getPixel(0, 7), bgBitmap.getPixel(1, 7), bgBitmap.getPixel(2, 7),
                    bgBitmap.getPixel(3, 7), bgBitmap.getPixel(4, 7), bgBitmap.getPixel(5, 7)});
            // Icons switch to white when the averaged colour is not light, and the root tint is
            // that colour darkened by 45.
            isDarkTheme = !StorageLocator.isLightBackground(this, backgroundColor);
            tintColor = StorageLocator.darkenColor(backgroundColor, 45);
            rootLayout.setBackgroundColor(tintColor);
            // Same index-to-transformer mapping as initPager, so a changed animation setting takes
            // effect on return.
            switch(appState.animation) {
                case 0:
                    pager.setPageTransformer(true, new NoTransformer());
                    break;
                case 1:
                    pager.setPageTransformer(true, new FadeScaleTransformer());
                    break;
                case 2:
                    pager.setPageTransformer(true, new FadeTransformer());
                    break;
                case 3:
                    pager.setPageTransformer(true, new ZoomOutTransformer());
                    break;
                case 4:
                    pager.setPageTransformer(true, new ParallaxTransformer());
                    break;
                case 5:
                    pager.setPageTransformer(true, new ParallaxSlideTransformer());
                    break;
                case 6:
                    pager.setPageTransformer(true, new RotateYTransformer());
                    break;
                case 7:
                    pager.setPageTransformer(true, new RotateTransformer());
                    break;
                case 8:
                    pager.setPageTransformer(true, new SlideOutTransformer());
                    break;
                default:
                    break;
            }

            // The adapter is rebuilt over pageIds; in verse mode scrollPending is set before the
            // jump, so the onPageSelected it triggers skips the interstitial.
            pageAdapter = new VersePagerAdapter(appContext, pageIds);
            pager.setAdapter(pageAdapter);
            if (currentMode == 3) {
                for(int i = 0; i < pageIds.length; ++i) {
                    if (pageIds[i] == appState.recUid) {
                        scrollPending = true;
                        pager.setCurrentItem(i, false);
                        break;
                    }
                }
            } else {
                // Outside verse mode the headlines are reloaded for recUid and assigned to the
                // static array in the same call.
                headlineAdapter.setItems(headlines = database.getChildTitles(appState.recUid), true);
            }

            updateViewVisibility(false);
        }

        needsRestore = false;
    }

    /**
     * Exports a backup of user data before any database closes, then closes the image, bookmark
     * and bible databases. Each step has its own try block, so a failure in one does not stop the
     * rest, and the settings are saved last.
     */
    public void onStop() {
        isResumed = false;
        super.onStop();

        // Back up user data before closing databases
        if (bookmarkStore != null) {
            try { Database.exportDatabase(AppConstants.userDataPath, "before_exit_backup.bk"); } catch (Exception ignored) {}
        }

        if (imageDatabase != null) {
            try { imageDatabase.closeDatabase(); } catch (Exception ignored) {}
        }

        if (bookmarkStore != null) {
            try { bookmarkStore.closeDatabase(); } catch (Exception ignored) {}
        }

        if (database != null) {
            try { database.closeDatabase(); } catch (Exception ignored) {}
        }

        appState.save();
    }
}
