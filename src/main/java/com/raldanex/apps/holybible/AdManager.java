package com.raldanex.apps.holybible;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Stand-in for the ad service: no ad is loaded or shown. It only keeps whether ads are enabled,
 * and a rewarded ad completes as soon as the user accepts the offer.
 */
public class AdManager {

    private static boolean adsEnabled = true;

    /**
     * How long a page reward (kind 0) keeps the reward button hidden, in milliseconds.
     */
    private static final long REWARD_WINDOW = 60 * 60 * 1000L;

    /**
     * These hooks do nothing, so callers can invoke them in any ad state.
     */
    public static void buildAdRequest() {}

    public static void refreshAds() {}

    public static void showInterstitial() {}

    public static void removeBanner() {}

    public static void pauseBanner() {}

    public static void resumeBanner() {}

    public static void initialize(Activity activity) {
        // A recorded purchase turns ads off. This overwrites whatever an earlier setAdsEnabled
        // call set.
        adsEnabled = !AppSettings.lastPurchaseState;
    }

    public static boolean isAdsEnabled() {
        return adsEnabled;
    }

    public static void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    /**
     * rewardedBannerLastShowed is -1 until the first page reward, which is never recent.
     */
    public static boolean isRewardActive() {
        // REWARD_WINDOW is 3,600,000 ms, so a reward taken at t stays active until t + 3,600,000.
        // A clock moved back before the stored time makes the difference negative, so the reward
        // counts as active.
        return System.currentTimeMillis() - AppSettings.rewardedBannerLastShowed < REWARD_WINDOW;
    }

    /**
     * Offers the rewarded ad. kind 0 is the page reward, 1 the premium fonts, 2 the premium
     * backgrounds and 3 the search; adapter, if a BaseAdapter, is refreshed to show the unlock.
     */
    public static void showRewardedDialog(Activity activity, final ListAdapter adapter, final int kind) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.app_reward_offer);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.app_item_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An unknown kind grants nothing, but the state is still saved and the adapter
                // still refreshed.
                switch (kind) {
                    case 0:
                        AppSettings.rewardedBannerLastShowed = System.currentTimeMillis();
                        break;
                    case 1:
                        AppSettings.rewardedFont = true;
                        break;
                    case 2:
                        AppSettings.rewardedBackground = true;
                        break;
                    case 3:
                        AppSettings.rewardedSearch = true;
                        break;
                }
                main.appState.save();
                if (adapter instanceof BaseAdapter) {
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                }
            }
        });
        // Cancel, or dismissing the cancelable dialog, grants no reward and saves nothing.
        builder.setNegativeButton(R.string.app_item_cancel, null);
        builder.create().show();
    }
}
