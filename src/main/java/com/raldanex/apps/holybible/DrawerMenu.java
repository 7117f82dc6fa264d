/*
 * Builds and drives the app's navigation drawer through static state shared across the app.
 * setupDrawer loads every menu label from resources, picks a menu list based on main.currentMode,
 * installs the adapter and wires the header and item click handlers. refresh rebuilds the same
 * list later and pushes it into the existing adapter. The click handler reads the static menuItems
 * field each time it runs, so it always dispatches against the most recently built list.
 * drawerLayout must be assigned before setupDrawer runs, and setupDrawer must run before refresh.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerMenu extends main
{
    /**
     * Set by setupDrawer; refresh casts its adapter to DrawerListAdapter, so refresh depends on
     * setupDrawer having run first.
     */
    private static ListView drawerList;
    public static DrawerLayout drawerLayout;
    /**
     * Replaced wholesale by setupDrawer and refresh; the item click handler indexes into whichever
     * array is current.
     */
    private static String[] menuItems;

    /**
     * These labels are both the displayed text and the keys the click handler compares against.
     * They stay empty until setupDrawer loads them from resources.
     */
    public static String searchLabel = "";
    public static String shareLabel = "";
    public static String disableAdsLabel = "";
    public static String bookmarksLabel = "";
    public static String notesLabel = "";
    public static String highlightsLabel = "";
    public static String fontSizeLabel = "";
    public static String statisticsLabel = "";
    public static String prefsLabel = "";
    public static String backupRestoreLabel = "";
    public static String aboutLabel = "";
    public static String exitLabel = "";

    /**
     * The caller must already have set drawerLayout, because the header and list views are looked
     * up inside it.
     */
    public static void setupDrawer(main activity)
    {
        searchLabel = activity.getResources().getString(R.string.app_item_search);
        shareLabel = activity.getResources().getString(R.string.app_item_share);
        disableAdsLabel = activity.getResources().getString(R.string.app_item_disable_ads);
        bookmarksLabel = activity.getResources().getString(R.string.app_item_bookmarks);
        notesLabel = activity.getResources().getString(R.string.app_item_notes);
        highlightsLabel = activity.getResources().getString(R.string.app_item_highlights);
        fontSizeLabel = activity.getResources().getString(R.string.app_item_font_size);
        statisticsLabel = activity.getResources().getString(R.string.app_statistics);
        prefsLabel = activity.getResources().getString(R.string.app_item_prefs);
        backupRestoreLabel = activity.getResources().getString(R.string.app_backup_restore);
        aboutLabel = activity.getResources().getString(R.string.app_item_about);
        exitLabel = activity.getResources().getString(R.string.app_item_exit);

        // Tapping the drawer header closes the drawer and opens the promo dialog.
        LinearLayout headerLayout = drawerLayout.findViewById(R.id.drawer_header_ll);
        headerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                drawerLayout.closeDrawers();
                Dialogs.showPromoDialog(main.appContext, true);
            }
        });

        drawerList = (ListView) drawerLayout.findViewById(R.id.drawerList);

        // Mode -1 gets a reduced six-entry menu with no search, bookmarks, notes, highlights, font
        // size or statistics. Mode 3 gets twelve entries, the only case that includes font size.
        // Every other mode gets eleven entries. For example, in mode 3 the font size label sits at
        // index 6 and the preferences label moves to index 7.
        if(main.currentMode == -1)
        {
            menuItems = new String[6];
            menuItems[0] = new String(disableAdsLabel);
            menuItems[1] = new String(shareLabel);
            menuItems[2] = new String(prefsLabel);
            menuItems[3] = new String(backupRestoreLabel);
            menuItems[4] = new String(aboutLabel);
            menuItems[5] = new String(exitLabel);
        }
        else if(main.currentMode == 3)
        {
            menuItems = new String[12];
            menuItems[0] = new String(searchLabel);
            menuItems[1] = new String(disableAdsLabel);
            menuItems[2] = new String(shareLabel);
            menuItems[3] = new String(bookmarksLabel);
            menuItems[4] = new String(notesLabel);
            menuItems[5] = new String(highlightsLabel);
            menuItems[6] = new String(fontSizeLabel);
            menuItems[7] = new String(prefsLabel);
            menuItems[8] = new String(statisticsLabel);
            menuItems[9] = new String(backupRestoreLabel);
            menuItems[10] = new String(aboutLabel);
            menuItems[11] = new String(exitLabel);
        }
        else
        {
            menuItems = new String[11];
            menuItems[0] = new String(searchLabel);
            menuItems[1] = new String(disableAdsLabel);
            menuItems[2] = new String(shareLabel);
            menuItems[3] = new String(bookmarksLabel);
            menuItems[4] = new String(notesLabel);
            menuItems[5] = new String(highlightsLabel);
            menuItems[6] = new String(prefsLabel);
            menuItems[7] = new String(statisticsLabel);
            menuItems[8] = new String(backupRestoreLabel);
            menuItems[9] = new String(aboutLabel);
            menuItems[10] = new String(exitLabel);
        }

        // The adapter receives the array built above; later changes go through refresh and
        // updateItems rather than through a new adapter.
        drawerList.setAdapter(new DrawerListAdapter(activity, menuItems));

        drawerList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                Intent intent;

                // Dispatch compares the tapped entry's text with each label instead of using the
                // position, so menu order can change per mode without touching this handler. If
                // two labels ever had the same text, the first matching branch below would win.
                // The length check ignores a position beyond the current array.
                if(menuItems != null && position < menuItems.length)
                {
                    if (menuItems[position].equals(prefsLabel)) {
                        drawerLayout.closeDrawers();
                        // Each launched activity gets its static flag set before it is started.
                        // All launches use request code 1000, so results come back to the
                        // activity's result handler under that single code.
                        PrefsActivity.loaded = true;
                        intent = new Intent(appContext, PrefsActivity.class);
                        activity.startActivityForResult(intent, 1000);
                    } else if (menuItems[position].equals(bookmarksLabel)) {
                        drawerLayout.closeDrawers();
                        TabsActivity.isInitialized = true;
                        intent = new Intent(appContext, TabsActivity.class);
                        // The "tab" extra chooses the starting tab: highlights is 0, bookmarks is
                        // 1 and notes is 2.
                        intent.putExtra("tab", 1);
                        activity.startActivityForResult(intent, 1000);
                    } else if (menuItems[position].equals(notesLabel)) {
                        drawerLayout.closeDrawers();
                        TabsActivity.isInitialized = true;
                        intent = new Intent(appContext, TabsActivity.class);
                        intent.putExtra("tab", 2);
                        activity.startActivityForResult(intent, 1000);
                    } else if (menuItems[position].equals(highlightsLabel)) {
                        drawerLayout.closeDrawers();
                        TabsActivity.isInitialized = true;
                        intent = new Intent(appContext, TabsActivity.class);
                        intent.putExtra("tab", 0);
                        activity.startActivityForResult(intent, 1000);
                    } else if (menuItems[position].equals(fontSizeLabel)) {
                        drawerLayout.closeDrawers();
                        Dialogs.showFontDialog(activity, appContext);
                    } else if (menuItems[position].equals(aboutLabel)) {
                        drawerLayout.closeDrawers();
                        AboutActivity.loaded = true;
                        intent = new Intent(appContext, AboutActivity.class);
                        activity.startActivityForResult(intent, 1000);
                    } else if (menuItems[position].equals(statisticsLabel)) {
                        drawerLayout.closeDrawers();
                        Dialogs.showStatsDialog();
                    } else if (menuItems[position].equals(disableAdsLabel)) {
                        drawerLayout.closeDrawers();
                        BillingManager.showRemoveAdsDialog(activity);
                    } else if (menuItems[position].equals(shareLabel)) {
                        drawerLayout.closeDrawers();
                        // Share builds a plain-text send intent and wraps it in a chooser titled
                        // with the share label.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, appContext.getResources().getString(R.string.app_share_text));
                        appContext.startActivity(Intent.createChooser(sendIntent, appContext.getResources().getString(R.string.app_item_share)));
                    } else if (menuItems[position].equals(backupRestoreLabel)) {
                        drawerLayout.closeDrawers();
                        // A backupPath still equal to "backups" is treated as the external folder
                        // being unavailable, so only a toast is shown and the backup screen is not
                        // opened.
                        if (AppConstants.backupPath.equals("backups")) {
                            Toast.makeText(appContext, "Application external folder not available", Toast.LENGTH_LONG).show();
                        } else {
                            BackupRestoreActivity.loaded = true;
                            intent = new Intent(appContext, BackupRestoreActivity.class);
                            activity.startActivityForResult(intent, 1000);
                        }
                    } else if (menuItems[position].equals(searchLabel)) {
                        // While ads are enabled and no rewarded search has been earned, the
                        // rewarded dialog is shown and the drawer stays open. It is passed the
                        // drawer adapter and the value 3. Otherwise the drawer closes and the
                        // search dialog opens.
                        if (AdManager.isAdsEnabled() && !appState.rewardedSearch)
                            AdManager.showRewardedDialog(activity, drawerList.getAdapter(), 3);
                        else
                        {
                            drawerLayout.closeDrawers();
                            SearchDialog.showSearchDialog();
                        }
                    } else if (menuItems[position].equals(exitLabel)) {
                        // Exit finishes the hosting activity directly, without closing the drawer
                        // first.
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the mode-dependent list with the same three branches and orders as setupDrawer, so
     * the two must be kept in step. It then hands the list to the existing adapter. The labels are
     * reused as loaded by setupDrawer, not reloaded from resources.
     */
    public void refresh(Context ctx)
    {
        if(main.currentMode == -1)
        {
            menuItems = new String[6];
            menuItems[0] = new String(disableAdsLabel);
            menuItems[1] = new String(shareLabel);
            menuItems[2] = new String(prefsLabel);
            menuItems[3] = new String(backupRestoreLabel);
            menuItems[4] = new String(aboutLabel);
            menuItems[5] = new String(exitLabel);
        }
        else if(main.currentMode == 3)
        {
            menuItems = new String[12];
            menuItems[0] = new String(searchLabel);
            menuItems[1] = new String(disableAdsLabel);
            menuItems[2] = new String(shareLabel);
            menuItems[3] = new String(bookmarksLabel);
            menuItems[4] = new String(notesLabel);
            menuItems[5] = new String(highlightsLabel);
            menuItems[6] = new String(fontSizeLabel);
            menuItems[7] = new String(prefsLabel);
            menuItems[8] = new String(statisticsLabel);
            menuItems[9] = new String(backupRestoreLabel);
            menuItems[10] = new String(aboutLabel);
            menuItems[11] = new String(exitLabel);
        }
        else
        {
            menuItems = new String[11];
            menuItems[0] = new String(searchLabel);
            menuItems[1] = new String(disableAdsLabel);
            menuItems[2] = new String(shareLabel);
            menuItems[3] = new String(bookmarksLabel);
            menuItems[4] = new String(notesLabel);
            menuItems[5] = new String(highlightsLabel);
            menuItems[6] = new String(prefsLabel);
            menuItems[7] = new String(statisticsLabel);
            menuItems[8] = new String(backupRestoreLabel);
            menuItems[9] = new String(aboutLabel);
            menuItems[10] = new String(exitLabel);
        }

        ((DrawerListAdapter) drawerList.getAdapter()).updateItems(menuItems, true);
    }
}
