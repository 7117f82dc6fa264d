/*
 * Wraps the Play Billing client in static state so the whole app can sell one in-app product and
 * two subscriptions that switch ads off. The constructor builds the client with this instance as
 * purchase listener and connects; a successful first connection loads owned purchases and product
 * details, which later feed the price labels of the remove-ads dialog and the purchase flow it
 * starts. Every query first checks the shared connected flag and, if it is false, only starts a
 * reconnect and returns, so callers must try again later. Owned purchases are acknowledged, the
 * result is written to AppSettings.lastPurchaseState, and AdManager is told to enable or disable
 * ads.
 */
package com.raldanex.apps.holybible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Single client shared by all static methods; it is null until the constructor runs and again
     * after destroy() ends a ready connection, and most methods return early when it is null.
     */
    private static BillingClient billingClient;

    public static boolean billingReady = false;
    /**
     * Set true only when setup finishes with OK and false when the service reports a disconnect;
     * destroy() does not reset it.
     */
    private static boolean connected = false;

    /**
     * Activity passed to the most recent constructor; purchase flows and the already-owned toast
     * use it, not the activity given to showRemoveAdsDialog.
     */
    private static Activity activity;

    /**
     * Promotional prices start equal to the base constants, and showRemoveAdsDialog shows a
     * discount only for a price that is non-zero and differs from its constant, so with these
     * defaults no discount is shown.
     */
    public static float discountFullPrice = AppConstants.fullPrice;
    public static float discountYearPrice = AppConstants.mediumPrice;
    public static float discountMonthPrice = AppConstants.lowPrice;
    public static int discountLevel = 0;
    public static boolean promoDismissed = false; // Flag per nascondere le promozioni

    /**
     * With both at zero the window never opens, because the dialog needs start < now < end and the
     * current time is never below zero.
     */
    public static long promoStartTime = 0;
    public static long promoEndTime = 0;

    /**
     * Filled by queryPurchases and by handlePurchase; the list is final, so it is cleared in place
     * rather than replaced.
     */
    private static final List<Purchase> purchases = new ArrayList<>();
    /**
     * Shared list that the asynchronous detail callbacks append to and findSkuDetails reads.
     */
    private static List<SkuDetails> skuDetails = new ArrayList<>();

    private static String TAG = "billingManager";

    /**
     * Package-level entry point to the private details query, called after a successful first
     * connection.
     */
    static void refreshSkuDetails() {
        BillingManager.querySkuDetails();
    }

    /**
     * Returns false both when subscriptions are unsupported and when the client is missing or not
     * yet connected; in the not-connected case it also starts a reconnect, so subscription
     * products are skipped for that call.
     */
    private static boolean isSubscriptionSupported() {
        if (billingClient == null) { return false; }
        if (!connected) {
            connect(false);
            return false;
        }
        BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
        return (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    /**
     * refreshOnConnect is true only from the constructor; reconnects started by the query methods
     * pass false, so they do not reload data themselves and the caller has to retry.
     */
    private static void connect(final boolean refreshOnConnect) {
        if (billingClient == null) { return; }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (refreshOnConnect) {
                        BillingManager.queryPurchases();
                        BillingManager.refreshSkuDetails();
                    }
                } else if (refreshOnConnect && !AppSettings.lastPurchaseState) {
                    AdManager.setAdsEnabled(true);
                    AdManager.refreshAds();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    /**
     * Ends the connection only when the client reports ready; a client that is still connecting is
     * kept and not set to null.
     */
    public static void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Each construction replaces the shared client and activity, and registers this instance as
     * listener, so onPurchasesUpdated runs on the newest object.
     */
    public BillingManager(final Activity activity) {
        BillingManager.activity = activity;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        // Pending purchases are allowed, but the code treats only state 1 as owned, so a pending
        // one neither removes ads nor is acknowledged until it is reported again as purchased.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        BillingManager.connect(true);
    }

    /**
     * Only logs the response code; a failed acknowledgement is not retried here, but
     * queryPurchases passes every owned purchase through acknowledgePurchase again on its next
     * run.
     */
    private static AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.e(TAG, "onAcknowledgePurchaseResponse " + billingResult.getResponseCode());
        }
    };

    /**
     * State 1 is the library's purchased state; null, pending and other states are skipped, and
     * already acknowledged purchases are not sent again.
     */
    private static void acknowledgePurchase(Purchase purchase) {
        if (purchase==null || purchase.getPurchaseState()!=1) { return; }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, BillingManager.acknowledgeListener);
        }
    }

    /**
     * The Runnable is run directly on the calling thread; only the two detail requests complete
     * asynchronously.
     */
    private static void querySkuDetails() {
        if (billingClient == null) { return; }
        if (!connected) {
            connect(false);
            return;
        }
        @SuppressLint("StaticFieldLeak") Runnable purchaseSkuDetailsThread = new Runnable() {
            public void run() {
                // Cleared before the requests are sent, so until their callbacks arrive
                // findSkuDetails returns null and the dialog shows the fallback prices.
                BillingManager.skuDetails.clear();

                // in-app skuDetails
                List<String> skuList = new ArrayList<> ();
                skuList.add("holybible_full");
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(BillingClient.SkuType.INAPP);
                // Both callbacks append to the same list in whatever order they arrive; a failed
                // or null result leaves that product type out.
                BillingManager.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) { return; }
                        if (list == null) { return; }
                        BillingManager.skuDetails.addAll(list);
                    }
                });

                // subscription skuDetails
                if(BillingManager.isSubscriptionSupported()) {
                    skuList = new ArrayList<> ();
                    skuList.add("holybible_mounth_subscription");
                    skuList.add("holybible_year");
                    builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList);
                    builder.setType(BillingClient.SkuType.SUBS);
                    BillingManager.billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) { return; }
                            if (list == null) { return; }
                            BillingManager.skuDetails.addAll(list);
                        }
                    });
                }
            }
        };
        purchaseSkuDetailsThread.run();
    }

    /**
     * Rebuilds the purchase list from both product types and sets lastPurchaseState to true if any
     * entry is in the purchased state, so an expired subscription turns premium off again.
     */
    public static void queryPurchases() {
        if (billingClient == null) { return; }
        if (!connected) {
            connect(false);
            return;
        }
        @SuppressLint("StaticFieldLeak") Runnable purchaseUpdateThread = new Runnable() {
            public void run() {
                BillingManager.purchases.clear();
                // The synchronous query returns the purchase list immediately, so the list is
                // complete when the loop below runs.
                Purchase.PurchasesResult purchasesResult = BillingManager.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult!=null && purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList()!=null) {
                    BillingManager.purchases.addAll(purchasesResult.getPurchasesList());
                }
                if (BillingManager.isSubscriptionSupported()) {
                    purchasesResult = BillingManager.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList()!=null) {
                        BillingManager.purchases.addAll(purchasesResult.getPurchasesList());
                    }
                }
                boolean hasPurchase = false;
                // Every entry goes to acknowledgePurchase, which itself skips those not purchased
                // or already acknowledged.
                if (!BillingManager.purchases.isEmpty()) {
                    for (Purchase purchase : BillingManager.purchases) {
                        if (purchase.getPurchaseState() == 1) { hasPurchase = true; }
                        BillingManager.acknowledgePurchase(purchase);
                    }
                }
                if (AppSettings.lastPurchaseState != hasPurchase) {
                    AppSettings.lastPurchaseState = hasPurchase;
                }
                // Only the no-purchase case touches AdManager here; an owned purchase leaves the
                // ad state as it is, and turning ads off is done in handlePurchase.
                if (!AppSettings.lastPurchaseState) {
                    AdManager.setAdsEnabled(true);
                    AdManager.refreshAds();
                }
            }
        };
        purchaseUpdateThread.run();
    }

    /**
     * Linear search returning the first entry whose id matches; it returns null for a null id, an
     * empty list or no match, which callers treat as details not loaded yet. Any exception while
     * iterating is swallowed and the match found so far, usually null, is returned.
     */
    public static SkuDetails findSkuDetails(String skuId) {
        if (skuId == null) { return null; }
        SkuDetails tmpSku = null;
        if (BillingManager.skuDetails == null || BillingManager.skuDetails.isEmpty()) { return null; }
        try {
            for (SkuDetails sku : BillingManager.skuDetails) {
                if (skuId.equals(sku.getSku())) {
                    tmpSku = sku;
                    break;
                }
            }
        } catch (Exception ignored) {}
        return tmpSku;
    }

    /**
     * Acknowledges before the state check because acknowledgePurchase makes the same check itself;
     * only a purchased item sets the flag, records the purchase and turns ads off at once.
     */
    private void handlePurchase(Purchase purchase) {
        BillingManager.acknowledgePurchase(purchase);
        if (purchase==null || purchase.getPurchaseState()!=1) { return; }
        AppSettings.lastPurchaseState = true;
        BillingManager.purchases.add(purchase);
        AdManager.setAdsEnabled(false);
        AdManager.refreshAds();
    }

    /**
     * Does nothing beyond starting a reconnect when disconnected, and nothing at all when the
     * product's details are not loaded, so in those cases a tap on Buy shows no response.
     */
    public static void launchPurchaseFlow(final String skuId) {
        if (billingClient == null) { return; }
        if (!connected) {
            connect(false);
            return;
        }
        SkuDetails tmpSku = findSkuDetails(skuId);
        if (tmpSku != null) {
            final SkuDetails details = tmpSku;
            @SuppressLint("StaticFieldLeak") Runnable purchaseFlowRequest = new Runnable() {
                public void run() {
                    Log.e(TAG, "purchaseFlowRequest");
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSkuDetails(details);
                    BillingFlowParams flowParams = builder.build();
                    boolean isValidActivity = true;
                    try {
                        if (BillingManager.activity == null || BillingManager.activity.isFinishing()) {
                            isValidActivity = false;
                        } else if (Build.VERSION.SDK_INT >= 17) {
                            if (BillingManager.activity.isDestroyed()) {
                                isValidActivity = false;
                            }
                        }
                    } catch (Exception ignored) {}
                    if (isValidActivity) {
                        // Launches from the stored activity; the outcome arrives later in
                        // onPurchasesUpdated.
                        BillingManager.billingClient.launchBillingFlow(BillingManager.activity, flowParams);
                    }
                }
            };
            purchaseFlowRequest.run();
        }
    }

    /**
     * Stores lastShowBuyDate as the dialog is built, even if it is never shown.
     */
    public static void showRemoveAdsDialog(final Activity activity) {
        AppSettings.lastShowBuyDate = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = LayoutInflater.from(activity).inflate(R.layout.alerts_buy_goto, null);
        builder.setView(v);
        builder.setCancelable(true);
        builder.setTitle(main.appContext.getResources().getString(R.string.app_item_removeads));
        builder.setInverseBackgroundForced(true);

        // - Selettore opzioni acquisto -------------------------------------
        final RadioButton disable_single_app = v.findViewById(R.id.disable_single_app);
        final RadioButton disable_forever = v.findViewById(R.id.disable_forever);
        final RadioButton disable_year = v.findViewById(R.id.disable_year);
        final RadioButton disable_month = v.findViewById(R.id.disable_month);
        final TextView disable_forever_addon = v.findViewById(R.id.disable_forever_addon);
        final TextView disable_year_addon = v.findViewById(R.id.disable_year_addon);
        final TextView disable_month_addon = v.findViewById(R.id.disable_month_addon);
        final TextView disable_year_unsubscribe = v.findViewById(R.id.disable_year_unsubscribe);
        final TextView disable_month_unsubscribe = v.findViewById(R.id.disable_month_unsubscribe);
        Linkify.addLinks(disable_year_unsubscribe, Linkify.ALL);
        Linkify.addLinks(disable_month_unsubscribe, Linkify.ALL);
        String unsubscribe = "<a href='http://support.google.com/googleplay/answer/7018481'>" + activity.getResources().getString(R.string.app_item_disable_ads_unsubscribe) + "</a>";
        disable_year_unsubscribe.setText(Html.fromHtml(unsubscribe));
        disable_year_unsubscribe.setMovementMethod(LinkMovementMethod.getInstance());
        disable_month_unsubscribe.setText(Html.fromHtml(unsubscribe));
        disable_month_unsubscribe.setMovementMethod(LinkMovementMethod.getInstance());
        // Fallback labels use the base constants; a loaded product replaces its label with the
        // store's localized price in bold.
        String full = "$" + AppConstants.fullPrice;
        String medium = "$" + AppConstants.mediumPrice;
        String low = "$" + AppConstants.lowPrice;
        SkuDetails skuDetails = BillingManager.findSkuDetails("holybible_full");
        if (skuDetails != null) {
            full = "<b>" + skuDetails.getPrice() + "</b>";
        }
        skuDetails = BillingManager.findSkuDetails("holybible_year");
        if (skuDetails != null) {
            medium = "<b>" + skuDetails.getPrice() + "</b>";
        }
        skuDetails = BillingManager.findSkuDetails("holybible_mounth_subscription");
        if (skuDetails != null) {
            low = "<b>" + skuDetails.getPrice() + "</b>";
        }
        // Discounts show only while the promo is not dismissed and the current time lies strictly
        // inside the window. For example, with a base constant of 9.99 and discountFullPrice 4.99,
        // the full label becomes the struck-through old price followed by a bold $4.99; a discount
        // of 0 or one equal to its constant keeps the plain label. The comparison is with the
        // constant even when the struck label holds the store price.
        if (!BillingManager.promoDismissed && promoStartTime < System.currentTimeMillis() && System.currentTimeMillis() < promoEndTime) {
            // Testo barrato
            if (discountFullPrice != 0f && discountFullPrice != AppConstants.fullPrice) {
                full = "<s>" + full + "</s>";
                full += " <b>$" + Float.toString(discountFullPrice) + "</b>";
            }
            if (discountYearPrice != 0f && discountYearPrice != AppConstants.mediumPrice) {
                medium = "<s>" + medium + "</s>";
                medium += " <b>$" + Float.toString(discountYearPrice) + "</b>";
            }
            if (discountMonthPrice != 0f && discountMonthPrice != AppConstants.lowPrice) {
                low = "<s>" + low + "</s>";
                low += " <b>$" + Float.toString(discountMonthPrice) + "</b>";
            }
        }
        disable_forever.setText(Html.fromHtml(activity.getResources().getString(R.string.app_item_disable_ads_forever) + " - " + full));
        disable_year.setText(Html.fromHtml(activity.getResources().getString(R.string.app_item_disable_ads_1_year) + " - " + medium));
        disable_month.setText(Html.fromHtml(activity.getResources().getString(R.string.app_item_disable_ads_1_month) + " - " + low));
        // The forever option's note starts visible; each radio click below shows only the notes
        // for the chosen option, and the unsubscribe link only for the two subscriptions.
        disable_forever_addon.setVisibility(View.VISIBLE);
        // The single-app option hides every note and link, since it leads to the store page rather
        // than a purchase.
        disable_single_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disable_forever_addon.setVisibility(View.GONE);
                disable_year_addon.setVisibility(View.GONE);
                disable_month_addon.setVisibility(View.GONE);
                disable_year_unsubscribe.setVisibility(View.GONE);
                disable_month_unsubscribe.setVisibility(View.GONE);
            }
        });
        disable_forever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disable_forever_addon.setVisibility(View.VISIBLE);
                disable_year_addon.setVisibility(View.GONE);
                disable_month_addon.setVisibility(View.GONE);
                disable_year_unsubscribe.setVisibility(View.GONE);
                disable_month_unsubscribe.setVisibility(View.GONE);
            }
        });
        disable_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disable_forever_addon.setVisibility(View.GONE);
                disable_year_addon.setVisibility(View.VISIBLE);
                disable_month_addon.setVisibility(View.GONE);
                disable_year_unsubscribe.setVisibility(View.VISIBLE);
                disable_month_unsubscribe.setVisibility(View.GONE);
            }
        });
        disable_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disable_forever_addon.setVisibility(View.GONE);
                disable_year_addon.setVisibility(View.GONE);
                disable_month_addon.setVisibility(View.VISIBLE);
                disable_year_unsubscribe.setVisibility(View.GONE);
                disable_month_unsubscribe.setVisibility(View.VISIBLE);
            }
        });

        String buyLabel = main.appContext.getResources().getString(R.string.app_item_buy);
        builder.setPositiveButton(buyLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String sku = "";
                // The group is looked up when the button is pressed, so the selection at that
                // moment is read.
                RadioGroup radioGroupBuy = v.findViewById(R.id.radioGroupBuy);
                if (radioGroupBuy.getCheckedRadioButtonId() == R.id.disable_forever) {
                    sku = "holybible_full";
                } else if (radioGroupBuy.getCheckedRadioButtonId() == R.id.disable_year) {
                    sku = "holybible_year";
                } else if (radioGroupBuy.getCheckedRadioButtonId() == R.id.disable_month) {
                    sku = "holybible_mounth_subscription";
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.raldanex.apps.holybible.full"));
                    activity.startActivity(i);
                    return;
                }
                BillingManager.launchPurchaseFlow(sku);
            }
        });

        builder.setNegativeButton(R.string.app_item_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Shown only from AboutActivity or while main is resumed; otherwise the dialog is built
        // but dropped, and null-pointer or bad-token window errors are caught.
        Dialog dialog = builder.create();
        try {
            if (activity != null && (activity.getClass() == AboutActivity.class || main.isResumed)) {
                dialog.show(); // Puo' generare una NullPointerException!
            }
        } catch (NullPointerException | WindowManager.BadTokenException ignore) {}
    }

    /**
     * OK with a list hands each purchase to handlePurchase; already-owned shows a toast on the
     * stored activity; cancellations and other codes are only logged.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.e(TAG, "onPurchasesUpdated");
        Log.e(TAG, "billingResult.getResponseCode() " + billingResult.getResponseCode());
        if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && list!=null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Toast.makeText(BillingManager.activity, BillingManager.activity.getResources().getString(R.string.app_item_already_purchased), Toast.LENGTH_LONG).show();
        }
    }

}
