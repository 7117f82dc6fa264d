/*
 * Builds the rows of a navigation drawer from a string array of labels, choosing each row's
 * layout, icon and extras by matching the label against the label constants in DrawerMenu. The
 * array is held in this adapter's own field rather than in ArrayAdapter's list, so getCount,
 * getItem and getItemId all read it and updateItems swaps it. getView reads shared app state (ads,
 * rewarded search, billing promo fields) each time it builds a row, so a row reflects that state
 * only as of its last rebuild.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class DrawerListAdapter extends ArrayAdapter
{
    String[] items;
    Context context;
    LayoutInflater inflater;

    /**
     * The super call gets no item list, so rows come only from the items field through the
     * overridden count and item methods.
     */
    DrawerListAdapter(Context context, String[] items)
    {
        super(context, R.layout.drawer_list_item);

        this.context = context;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the label array; with update_view false the adapter does not notify its list, so
     * the caller must call notifyDataSetChanged before the list should show the new labels.
     */
    public void updateItems(String[] items, boolean update_view)
    {
        this.items = items;

        if(update_view) notifyDataSetChanged();
    }

    @Override public int getCount() {
        return items.length;
    }

    @Override public Object getItem(int position) {
        return items[position];
    }

    /**
     * The id is the position, so an id does not stay with its label when updateItems reorders the
     * array.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView, so nothing from a recycled row
        // carries over; for the disable-ads label this view is dropped and the buy layout is used
        // instead.
        View v = inflater.inflate(R.layout.drawer_list_item, parent, false);
        if(items[position].equals(DrawerMenu.disableAdsLabel)){
            v = inflater.inflate(R.layout.drawer_list_item_buy, parent, false);
        }

        TextView label = (TextView) v.findViewById(R.id.text);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);

        label.setText(items[position]);

        if(items[position] != null)
        {
            if(items[position].equals(DrawerMenu.searchLabel))
            {
                ImageView rewardedIcon = (ImageView) v.findViewById(R.id.rewardedIcon);
                // The rewarded marker is made visible only while ads are enabled and the search
                // reward has not been claimed; otherwise it keeps the layout's default visibility.
                if(AdManager.isAdsEnabled() && !main.appState.rewardedSearch){
                    rewardedIcon.setVisibility(View.VISIBLE);
                }
            }

            if(items[position].equals(DrawerMenu.disableAdsLabel))
            {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_buy));

                // The sale block is shown only when the promo has not been dismissed and the
                // current time lies strictly between the promo start and end times.
                if(BillingManager.promoDismissed == false &&
                        BillingManager.promoStartTime < System.currentTimeMillis() &&
                        System.currentTimeMillis() < BillingManager.promoEndTime)
                {
                    LinearLayout saleLayout = (LinearLayout) v.findViewById(R.id.salell);
                    TextView sale = (TextView) v.findViewById(R.id.sale);
                    TextView saleEnd = (TextView) v.findViewById(R.id.saleEnd);

                    // Each discount is the rounded percent cut from the regular price; for example
                    // a regular 10.0 and a discounted 7.0 give round(3.0 * 100 / 10.0) = 30.
                    int discount = Math.round((AppConstants.fullPrice - BillingManager.discountFullPrice) * 100.0F / AppConstants.fullPrice);
                    int yearDiscount = Math.round((AppConstants.mediumPrice - BillingManager.discountYearPrice) * 100.0F / AppConstants.mediumPrice);
                    int monthDiscount = Math.round((AppConstants.lowPrice - BillingManager.discountMonthPrice) * 100.0F / AppConstants.lowPrice);

                    // The largest of the three percentages is shown, so one discounted plan is
                    // enough to show a sale.
                    discount = Math.max(Math.max(discount, yearDiscount), monthDiscount);

                    // A zero or negative best discount leaves the sale block at its layout default
                    // even inside the promo window.
                    if(discount > 0)
                    {
                        saleLayout.setVisibility(View.VISIBLE);
                        sale.setText("- "+discount+"% "+context.getResources().getString(R.string.app_promo_off));

                        String date = "";

                        // If formatting the end time throws, the label still appears with an empty
                        // date after the prefix.
                        try{
                            Date d = new Date(BillingManager.promoEndTime);
                            date = DateFormat.getDateInstance(DateFormat.SHORT).format(d);
                        }catch(Exception ex){}

                        saleEnd.setText(context.getResources().getString(R.string.app_promo_till)+" "+date);
                    }
                }
            }
            else if(items[position].equals(DrawerMenu.searchLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_search));
            else if(items[position].equals(DrawerMenu.shareLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_share));
            else if(items[position].equals(DrawerMenu.bookmarksLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_bookmarks));
            else if(items[position].equals(DrawerMenu.notesLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_notes));
            else if(items[position].equals(DrawerMenu.highlightsLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_marker));
            else if(items[position].equals(DrawerMenu.fontSizeLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_font));
            else if(items[position].equals(DrawerMenu.statisticsLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_stat));
            else if(items[position].equals(DrawerMenu.prefsLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_prefs));
            else if(items[position].equals(DrawerMenu.backupRestoreLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_backuprestore));
            else if(items[position].equals(DrawerMenu.aboutLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_about));
            else if(items[position].equals(DrawerMenu.exitLabel))
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_exit));
        }
        return v;
    }
}
