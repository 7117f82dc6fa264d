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

/**
 * Drawer menu adapter over a plain label array; the labels identify items by matching DrawerMenu's
 * label strings.
 */
public class DrawerListAdapter extends ArrayAdapter
{
    String[] items;
    Context context;
    LayoutInflater inflater;

    DrawerListAdapter(Context c, String[] items)
    {
        // No backing list is given to super, so counts and items come from the overrides below.
        super((Context) c, R.layout.drawer_list_item);

        this.context = c;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateItems(String[] items, boolean update_view)
    {
        this.items = items;

        if(update_view) notifyDataSetChanged();
    }

    @Override public int getCount() {
        // Throws if items is null.
        return items.length;
    }

    @Override public Object getItem(int position) {
        return items[position];
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is never reused; the buy label
        // gets its own layout.
        View v = inflater.inflate(R.layout.drawer_list_item, parent, false);
        if(items[position].equals(DrawerMenu.disableAdsLabel)){
            v = inflater.inflate(R.layout.drawer_list_item_buy, parent, false);
        }

        TextView t = (TextView) v.findViewById(R.id.text);
        ImageView i = (ImageView) v.findViewById(R.id.icon);

        t.setText(items[position]);

        // The null check comes after setText and after equals was already called on this entry, so
        // a null entry has already thrown by here.
        if(items[position] != null)
        {
            if(items[position].equals(DrawerMenu.searchLabel))
            {
                ImageView rewardedIcon = (ImageView) v.findViewById(R.id.rewardedIcon);
                if(AdManager.isAdsEnabled() && !main.appState.rewardedSearch){
                    rewardedIcon.setVisibility(View.VISIBLE);
                }
            }

            if(items[position].equals(DrawerMenu.disableAdsLabel))
            {
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_buy));

                // The promo shows only when it has not been dismissed and the current time lies
                // strictly between its start and end.
                if(BillingManager.promoDismissed == false &&
                        BillingManager.promoStartTime < System.currentTimeMillis() &&
                        System.currentTimeMillis() < BillingManager.promoEndTime)
                {
                    LinearLayout salell = (LinearLayout) v.findViewById(R.id.salell);
                    TextView sale = (TextView) v.findViewById(R.id.sale);
                    TextView saleEnd = (TextView) v.findViewById(R.id.saleEnd);

                    // Percent off, rounded: a full price of 10.0 and a discount price of 7.5 give
                    // 25. A zero price divides to infinity or NaN.
                    int sale1 = Math.round((AppConstants.fullPrice - BillingManager.discountFullPrice) * 100.0F / AppConstants.fullPrice);
                    int sale2 = Math.round((AppConstants.mediumPrice - BillingManager.discountYearPrice) * 100.0F / AppConstants.mediumPrice);
                    int sale3 = Math.round((AppConstants.lowPrice - BillingManager.discountMonthPrice) * 100.0F / AppConstants.lowPrice);

                    // The largest of the three discounts is shown; nothing shows unless it is
                    // positive.
                    sale1 = Math.max(Math.max(sale1, sale2), sale3);

                    if(sale1 > 0)
                    {
                        salell.setVisibility(View.VISIBLE);
                        sale.setText("- "+sale1+"% "+context.getResources().getString(R.string.app_promo_off));

                        String date = "";

                        try{
                            Date d = new Date(BillingManager.promoEndTime);
                            // The end date uses the device locale's short date format; on failure
                            // it is left empty.
                            date = DateFormat.getDateInstance(DateFormat.SHORT).format(d);
                        }catch(Exception ex){}

                        saleEnd.setText(context.getResources().getString(R.string.app_promo_till)+" "+date);
                    }
                }
            }
            else if(items[position].equals(DrawerMenu.searchLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_search));
            else if(items[position].equals(DrawerMenu.shareLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_share));
            else if(items[position].equals(DrawerMenu.bookmarksLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_bookmarks));
            else if(items[position].equals(DrawerMenu.notesLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_notes));
            else if(items[position].equals(DrawerMenu.highlightsLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_marker));
            else if(items[position].equals(DrawerMenu.fontSizeLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_font));
            else if(items[position].equals(DrawerMenu.statisticsLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_stat));
            else if(items[position].equals(DrawerMenu.prefsLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_prefs));
            else if(items[position].equals(DrawerMenu.backupRestoreLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_backuprestore));
            else if(items[position].equals(DrawerMenu.aboutLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_about));
            else if(items[position].equals(DrawerMenu.exitLabel))
                i.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_exit));
        }
        return v;
    }
}
