/*
 * Drives the remove-ads dialog from main's drawer and feeds purchase results straight to the
 * billing listener. It checks the listed prices, the struck-out price during a sale, the
 * single-app store link and what each purchase result does to the purchase flag and to ads. The
 * sale test points the config address at a local download server. The teardown stops that server
 * and puts back the three URLs and the promo window, statics that would otherwise carry into the
 * next test.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import server.DownloadServer;

/** Remove ads: the dialog from the drawer, its prices and sales, and what a purchase does. */
public class BillingTest extends AppTestCase {

    /**
     * Read when the class loads, before any test changes them, so these hold the default addresses
     * that the teardown restores.
     */
    private static final String CONFIG = AppConstants.configUrl;
    private static final String CONTENT = AppConstants.baseUrl;
    private static final String IMAGES = AppConstants.imageBaseUrl;
    /**
     * Only the sale test sets this; it stays null in the others, which is why the teardown checks
     * it.
     */
    private DownloadServer server;

    @After
    public void endTheSale() {
        if (server != null) {
            server.stop();
        }
        // The config the sale came with sets statics that outlive the test.
        AppConstants.configUrl = CONFIG;
        AppConstants.baseUrl = CONTENT;
        AppConstants.imageBaseUrl = IMAGES;
        // With both ends of the promo window back at zero, no later test starts inside a sale.
        BillingManager.promoStartTime = 0;
        BillingManager.promoEndTime = 0;
    }

    /** Opens Remove ads from main's drawer and returns its dialog. */
    private static Dialog removeAds(Activity home) {
        // Finds the drawer row by its label, not by a fixed index; the loop has no bound, so the
        // label must be in the drawer.
        ListView drawer = home.findViewById(R.id.drawerList);
        int position = 0;
        while (!home.getString(R.string.app_item_disable_ads).equals(drawer.getItemAtPosition(position))) {
            position++;
        }
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
        // Searches newest first and skips dialogs that are closed or lack the buy radio group,
        // since other dialogs, such as the launch offer, may also have been shown.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog.findViewById(R.id.radioGroupBuy) != null) {
                return dialog;
            }
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("no remove ads dialog");
        return null;
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    /**
     * The positive button buys whichever radio choice is checked.
     */
    private static void buy(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Builds a purchase from the JSON the billing library parses; only purchaseState varies
     * between calls.
     */
    private static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.raldanex.apps.holybible\",\"productId\":\"holybible_full\","
                + "\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
    }

    @Test
    public void removeAdsShowsThePricesAndWithoutAStoreABuyGrantsNothing() throws Exception {
        Activity home = AppStart.launch();
        Dialog dialog = removeAds(home);
        // With no sale running, each row is the option's label, a dash and its price.
        assertEquals(home.getString(R.string.app_item_disable_ads_forever) + " - $4.95", text(dialog, R.id.disable_forever).toString());
        assertEquals(home.getString(R.string.app_item_disable_ads_1_year) + " - $2.99", text(dialog, R.id.disable_year).toString());
        assertEquals(home.getString(R.string.app_item_disable_ads_1_month) + " - $0.99", text(dialog, R.id.disable_month).toString());

        buy(dialog); // "forever" is chosen; there is no store to take it
        assertFalse(AppSettings.lastPurchaseState);
        assertTrue(AdManager.isAdsEnabled());
    }

    @Test
    public void whileASaleRunsTheUsualPricesAreStruckOut() throws Exception {
        server = DownloadServer.start(0);
        AppConstants.configUrl = server.url() + "/holy_cross.txt"; // its sale runs 2020 to 2099
        Activity home = AppStart.launch();
        // The config is fetched in the background, so this polls for up to 200 × 50 ms, about ten
        // seconds, until promoEndTime lies in the future; idle delivers what the fetch posted to
        // the main looper.
        for (int i = 0; i < 200 && BillingManager.promoEndTime < System.currentTimeMillis(); i++) {
            Thread.sleep(50);
            idle();
        }

        // During the sale the forever row shows the sale price after the usual one, and exactly
        // one strikethrough span covers just the usual price.
        Spanned forever = (Spanned) text(removeAds(home), R.id.disable_forever);
        assertEquals(home.getString(R.string.app_item_disable_ads_forever) + " - $4.95 $2.99", forever.toString());
        StrikethroughSpan[] struck = forever.getSpans(0, forever.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        assertEquals("$4.95", forever.subSequence(forever.getSpanStart(struck[0]), forever.getSpanEnd(struck[0])).toString());
    }

    @Test
    public void theSingleAppChoiceOpensItsStorePage() throws Exception {
        Activity home = AppStart.launch();
        Dialog dialog = removeAds(home);
        // With the single-app choice checked, buy opens a store page instead of starting a
        // purchase.
        dialog.findViewById(R.id.disable_single_app).performClick();
        buy(dialog);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.raldanex.apps.holybible.full", store.getData().getQueryParameter("id"));
    }

    @Test
    public void onlyACompletedPurchaseTurnsPremiumOnAndAdsOff() throws Exception {
        Activity home = AppStart.launch();
        // A BillingManager built here stands in for the listener, so results can be passed to
        // onPurchasesUpdated without a billing service.
        BillingManager store = new BillingManager(home); // the listener main hands to the billing client
        idle();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        store.onPurchasesUpdated(ok, Collections.singletonList(purchase(4))); // pending: not paid yet
        // ITEM_ALREADY_OWNED with a null list only shows a toast and grants nothing by itself.
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        assertEquals(home.getString(R.string.app_item_already_purchased), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.lastPurchaseState);
        assertTrue(AdManager.isAdsEnabled());

        store.onPurchasesUpdated(ok, Collections.singletonList(purchase(0))); // Play's "purchased"
        assertTrue(AppSettings.lastPurchaseState);
        assertFalse(AdManager.isAdsEnabled());
    }
}
