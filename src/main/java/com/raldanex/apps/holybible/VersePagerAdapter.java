/*
 * Supplies the pages of a verse ViewPager, one per id in a long array: each page is inflated from
 * an LTR or RTL layout, given ads, lock and hide-bar buttons, and filled in the background by a
 * ChapterLoadTask. Built pages are kept in pageViews, keyed by the page id cast to int, so other
 * code can reach a live page through getPageView; destroyItem releases a page's images and removes
 * it from that map and from the container. Verse rows are found by generated ids in numeric bands,
 * and each scan walks index 0 upward until an id is missing. The lock and hide buttons flip flags
 * in main.appState that later page builds also read.
 */
package com.raldanex.apps.holybible;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

public class VersePagerAdapter extends PagerAdapter {

    long[] pageIds;
    LayoutInflater inflater;
    /**
     * Maps the int page id to the attached page view; entries are added in instantiateItem and
     * removed in destroyItem.
     */
    SparseArray<View> pageViews = new SparseArray<>();

    public VersePagerAdapter(Context c, long[] pageIds)
    {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pageIds = pageIds;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View view = (View) object;

        // Images are cleared first, while the page's rows can still be found by id.
        clearImages(view);

        // Each cleanup step has its own guard, so an error or OutOfMemoryError in one step does
        // not stop the view from being removed from the container.
        try{
            LinearLayout sv_layout = (LinearLayout) ((View) object).findViewById(R.id.sv_layout);
            if (sv_layout != null && sv_layout.getBackground() != null) sv_layout.setBackground(null);
        }catch(OutOfMemoryError | Exception e){}

        try{
            // indexOfValue compares by identity and gives -1 when the view is absent.
            int index = pageViews.indexOfValue((View) object);
            if (index >= 0) pageViews.removeAt(index);
        }catch (OutOfMemoryError | Exception e){}


        try {
            container.removeView((View) object);
        } catch (OutOfMemoryError | Exception e) {}
    }

    @Override
    public int getCount()
    {
        // A null id array counts as zero pages.
        return (pageIds != null) ? pageIds.length : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // With no ids nothing is inflated or added, and the pager receives null.
        if(pageIds == null) return null;
        if(pageIds.length == 0) return null;

        View view = inflater.inflate(R.layout.pager_item, container, false);

        // RTL layout replaces the first inflation only when a Bible is loaded and recUid is not
        // -1; the first view is discarded.
        if(main.currentBible != null && main.appState.recUid != -1 && main.currentBible.rtl) view = inflater.inflate(R.layout.pager_item_rtl, container, false);

        LinearLayout ll_reward = (LinearLayout) view.findViewById(R.id.ll_reward);
        LinearLayout ll_buy = (LinearLayout) view.findViewById(R.id.ll_buy);
        LinearLayout ll_lock = (LinearLayout) view.findViewById(R.id.ll_lock);
        LinearLayout ll_hide = (LinearLayout) view.findViewById(R.id.ll_ab_hide);

        ImageView img_reward = (ImageView) view.findViewById(R.id.img_reward);
        ImageView img_buy = (ImageView) view.findViewById(R.id.img_buy);
        ImageView img_lock = (ImageView) view.findViewById(R.id.img_lock);
        ImageView img_hide = (ImageView) view.findViewById(R.id.img_ab_hide);

        LinearLayout sv_layout = (LinearLayout) view.findViewById(R.id.sv_layout);
        ScrollView sv = (ScrollView) view.findViewById(R.id.sv);

        // Reward and buy buttons are hidden when ads are off; the reward button is also hidden
        // while a reward is active.
        if(!AdManager.isAdsEnabled()) {
            ll_reward.setVisibility(View.GONE);
            ll_buy.setVisibility(View.GONE);
        }

        if(AdManager.isRewardActive()) ll_reward.setVisibility(View.GONE);

        sv.setBackgroundColor(main.backgroundColor);

        // Paddings are multiples of one dp; if dpToPx(1) returned 2, the sides would get 6 px and
        // the bottom 8 px.
        int dp = StorageLocator.dpToPx(1);
        int padding_sides = dp * 3;
        int padding_bottom = dp * 4;

        // Style 1 drops the left padding, so text runs to the left edge.
        if(main.appState.verseNumStyle == 1)
            sv_layout.setPadding(0, padding_sides, padding_sides, padding_bottom);
        else
            sv_layout.setPadding(padding_sides, padding_sides, padding_sides, padding_bottom);

        // Buttons, listeners and the chapter load are set up only when the page id has a title in
        // the database; otherwise the page is still added but stays empty.
        if (pageIds != null
                && pageIds.length > position
                && main.database.getTitle(pageIds[position]) != null) {

            img_reward.setImageDrawable((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.btn_reward_white) : main.appContext.getResources().getDrawable(R.drawable.btn_reward));
            img_buy.setImageDrawable((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.btn_buy_white) : main.appContext.getResources().getDrawable(R.drawable.btn_buy));
            // The lock icon shows the unlocked state while lockClick is false, and the hide icon
            // shows an up arrow while hideActionBar is false.
            img_lock.setImageDrawable((!main.appState.lockClick) ? ((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.btn_unlock_white) : main.appContext.getResources().getDrawable(R.drawable.btn_unlock)) : ((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.btn_lock_white) : main.appContext.getResources().getDrawable(R.drawable.btn_lock)));
            img_hide.setImageDrawable((!main.appState.hideActionBar) ? ((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.arrow_up_white) : main.appContext.getResources().getDrawable(R.drawable.arrow_up)) : ((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.arrow_down_white) : main.appContext.getResources().getDrawable(R.drawable.arrow_down)));

            ll_reward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdManager.showRewardedDialog((Activity) main.appContext, null, 0);
                }
            });

            ll_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingManager.showRemoveAdsDialog((Activity) main.appContext);
                }
            });

            // The final copy lets the click listeners act on this page alone.
            final View pageView = view;

            ll_lock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Each tap flips lockClick in main.appState; the toast is shown only while the
                    // counter is below 4, so lock and unlock taps together give at most four
                    // toasts.
                    main.appState.lockClick = !main.appState.lockClick;

                    if(!main.appState.lockClick) {
                        if(main.appState.showMessageLockCounter < 4) {
                            main.appState.showMessageLockCounter++;
                            Toast toast = Toast.makeText(main.appContext, main.appContext.getResources().getString(R.string.app_unlock_verses), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        setRowsClickable(pageView, true);
                        img_lock.setImageDrawable((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.btn_unlock_white) : main.appContext.getResources().getDrawable(R.drawable.btn_unlock));

                    }else {
                        if(main.appState.showMessageLockCounter < 4) {
                            main.appState.showMessageLockCounter++;
                            Toast toast = Toast.makeText(main.appContext, main.appContext.getResources().getString(R.string.app_lock_verses), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        // Locking first deselects rows and hides their details, then disables
                        // clicks and resets the action bar selection count, so no selection
                        // outlives the lock.
                        hideSelectedDetails(pageView);
                        setRowsClickable(pageView, false);
                        img_lock.setImageDrawable((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.btn_lock_white) : main.appContext.getResources().getDrawable(R.drawable.btn_lock));
                        ActionBarManager.resetSelectionCount();
                        ActionBarManager.updateActionBar(false);
                    }
                }
            });

            ll_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    main.appState.hideActionBar = !main.appState.hideActionBar;

                    try {
                        // The text block is reached by a fixed child path under text_container; if
                        // the layout differs, the cast or lookup throws and only the visibility
                        // change is skipped.
                        LinearLayout textCont = (LinearLayout) ((LinearLayout) ((LinearLayout) (((FrameLayout) pageView).findViewById(R.id.text_container))).getChildAt(0)).getChildAt(0);

                        // Text becomes GONE when hideActionBar is false after the toggle; the arrow
                        // icon below follows the same flag.
                        if (!main.appState.hideActionBar)
                            textCont.setVisibility(View.GONE);
                        else
                            textCont.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }

                    img_hide.setImageDrawable((!main.appState.hideActionBar) ? ((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.arrow_up_white) : main.appContext.getResources().getDrawable(R.drawable.arrow_up)) : ((main.isDarkTheme) ? main.appContext.getResources().getDrawable(R.drawable.arrow_down_white) : main.appContext.getResources().getDrawable(R.drawable.arrow_down)));

                    // After the flag and icon change, main refreshes view visibility for the new
                    // hideActionBar value.
                    main.updateViewVisibility(true);

                }
            });


            // The chapter loads on the thread-pool executor, so several pages can load at once; it
            // reads main.pageIds and main.currentBible, not this adapter's array, so the two id
            // arrays must match by position.
            new ChapterLoadTask(main.appContext, (FrameLayout) view, main.currentBible.bibleId, main.pageIds[position]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        container.addView(view);
        // The key also comes from main.pageIds and is cast to int, so an id beyond the int range
        // wraps to a different key.
        pageViews.put((int) main.pageIds[position], view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity, and the cast requires the page root to be a FrameLayout.
        return view == ((FrameLayout) object);
    }

    // Rows have generated ids from 50000 on; each row's detail view has the row id + 10000
    public void hideSelectedDetails(View v)
    {
        // Walks rows 50000, 50001 and so on until one is missing; a selected row is deselected and
        // its detail view hidden, e.g. row 50003 hides 60003.
        int i = 0;
        while(true){
            LinearLayout row = (LinearLayout) v.findViewById(50000 + i);

            if(row == null) break;

            LinearLayout row_ll = (LinearLayout) row.getChildAt(0);

            if(row_ll != null && row_ll.isSelected()) {
                row_ll.setSelected(false);
                ((LinearLayout) v.findViewById(row.getId()+10000)).setVisibility(View.GONE);
            }

            i++;
        }
    }

    public View getPageView(int pageId)
    {
        // -1 means no page and gives null; any other id gives null when that page is not attached.
        return (pageId != -1) ? pageViews.get(pageId) : null;
    }

    public void clearImages(View v)
    {
        int i = 0;

        while(true) {
            // The scan is driven by the detail ids from 60000, so it stops at the first index
            // without a detail view even if later ones exist.
            LinearLayout row = (LinearLayout) v.findViewById(60000 + i);
            if (row == null) break;

            LinearLayout cell = null;

            // For index i, 65000+i is an image itself, while 70000+i, 80000+i and 90000+i each
            // hold one as the first child of their first child.
            ImageView v_img = (ImageView) v.findViewById(65000 + i);
            if(v_img != null){
                // Dropping the drawable detaches the image from this page's view before the page
                // is discarded; a failure on one image does not stop the rest.
                try {v_img.setImageDrawable(null);}catch(Exception e){}
            }

            //image
            cell = (LinearLayout) v.findViewById(70000 + i);
            if(cell != null){
                LinearLayout inner1 = (LinearLayout) cell.getChildAt(0);
                if(inner1 != null){
                    ImageView img1 = (ImageView) inner1.getChildAt(0);
                    if(img1 != null){
                        try {img1.setImageDrawable(null);}catch(Exception e){}
                    }
                }
            }

            //image
            cell = (LinearLayout) v.findViewById(80000 + i);
            if(cell != null){
                LinearLayout inner2 = (LinearLayout) cell.getChildAt(0);
                if(inner2 != null){
                    ImageView img2 = (ImageView) inner2.getChildAt(0);
                    if(img2 != null){
                        try {img2.setImageDrawable(null);}catch(Exception e){}
                    }
                }
            }

            //image
            cell = (LinearLayout) v.findViewById(90000 + i);
            if(cell != null){
                LinearLayout inner3 = (LinearLayout) cell.getChildAt(0);
                if(inner3 != null){
                    ImageView img3 = (ImageView) inner3.getChildAt(0);
                    if(img3 != null){
                        try {img3.setImageDrawable(null);}catch(Exception e){}
                    }
                }
            }

            i++;
        }
    }

    public void setRowsClickable(View v, boolean clickable)
    {
        int i = 0;
        boolean isRTL = false;

        // Same RTL rule as instantiateItem, so the verse text is looked up at the matching child.
        if(main.currentBible != null && main.appState.recUid != -1 && main.currentBible.rtl) isRTL = true;

        while(true){
            LinearLayout row = (LinearLayout) v.findViewById(50000 + i);
            // The note row is updated before the row check, so for the index that ends the loop
            // it is still toggled.
            LinearLayout noteRow = (LinearLayout) v.findViewById(100000 + i);

            // The note row is touched only when it has a second child.
            if(noteRow != null && (LinearLayout) noteRow.getChildAt(1) != null) {
                try{
                    noteRow.setClickable(clickable);
                }catch(Exception ex){}
            }

            if(row == null) break;

            LinearLayout row_ll = (LinearLayout) row.getChildAt(0);

            if(row_ll != null) {
                row_ll.setClickable(clickable);

                // Transparent is the fallback when the background is not a state list whose third
                // child is a ColoredGradientDrawable.
                int btn_color = main.appContext.getResources().getColor(R.color.transparent);

                // the pressed/normal color is read from the third state drawable of the current background
                try {
                    btn_color = ((ColoredGradientDrawable)((DrawableContainer.DrawableContainerState) ((StateListDrawable) row_ll.getBackground()).getConstantState()).getChildren()[2]).getColorValue();
                }catch(Exception ex){}

                // The background is rebuilt with the same color but the new clickable value.
                row_ll.setBackground(StorageLocator.createThemedButtonDrawable(5, 2, btn_color, btn_color, clickable, false));

                // In RTL the verse text is the first child; the verse number is the second child in
                // both directions.
                justifyTextView verse_text = (!isRTL) ? ((justifyTextView) row_ll.getChildAt(2)) : ((justifyTextView) row_ll.getChildAt(0));
                TextView verse_num = (TextView) row_ll.getChildAt(1);

                // Text colors follow !lockClick from app state rather than the clickable argument,
                // so lockClick must already hold its new value when this runs, as in the lock
                // listener.
                verse_num.setTextColor(StorageLocator.createButtonTextColors(btn_color, !main.appState.lockClick));
                verse_text.setTextColor(StorageLocator.createButtonTextColors(btn_color, !main.appState.lockClick));
            }
            i++;
        }

    }
}
