/*
 * Reads a locally stored config file on a background thread and cuts it into main, price, sale and
 * alert sections by searching for tag markers. It copies their values into static fields of
 * main.appState, AppConstants, BillingManager and main.developerAlert, and picks one cross entry
 * as main.crossPromo. Afterwards, on the UI thread, onPostExecute hides a view and then chooses
 * among the developer alert, cross promo, promo, remove-ads and update dialogs. It skips all of
 * them if the config was invalid, if any dialog was shown within the last day, or if more than
 * 7000 ms have passed since startTime. The UI step relies on isInvalid, currentVersion and the
 * static state that the background step filled in.
 */
package com.raldanex.apps.holybible;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UpdateCheckTask extends AsyncTask<Void, Integer, Integer> {

    protected Context context = null;
    protected Activity activity = null;
    protected long startTime;
    /**
     * Holds the file's lines joined with no separators, because readLine strips line terminators;
     * the cross loop later consumes it piece by piece.
     */
    protected String response = "";
    protected boolean isInvalid = false;
    /**
     * Stays -1 when the config is invalid, so the update check in onPostExecute (currentVersion >
     * 95) fails.
     */
    int currentVersion = -1;

    /**
     * startedAt is later subtracted from System.currentTimeMillis(), so it must be a wall-clock
     * millisecond time on the same scale.
     */
    UpdateCheckTask(Activity act, Context ctx, long startedAt) {
        activity = act;
        context = ctx;
        startTime = startedAt;
    }

    protected void onPreExecute() {
    }

    protected Integer doInBackground(Void... params) {
        // If the file is missing, response stays empty and is passed to the validity check as is.
        File file = new File(AppConstants.databasePath + "/check.txt");
        if (file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(file);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }

                bufferedReader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isInvalid = StorageLocator.isInvalidConfigXml(response);
        if (!isInvalid){
            // The start index is the length of "<main>" counted from position 0, so this assumes
            // the response begins with that tag; for "<main>X</main>…" it yields "X".
            String mainSection = response.substring(new String("<main>").length(), response.indexOf("</main>") );
            // Each section is the text between the first opening and the first closing tag of its
            // name.
            String price = response.substring(response.indexOf("<price>")+ new String("<price>").length(), response.indexOf("</price>") );
            String sale = response.substring(response.indexOf("<sale>")+ new String("<sale>").length(), response.indexOf("</sale>") );
            String alert = response.substring(response.indexOf("<alert>")+ new String("<alert>").length(), response.indexOf("</alert>") );

            currentVersion = StorageLocator.getTagInt( mainSection, "current_version");
            main.appState.downloadEvery = StorageLocator.getTagInt( mainSection, "check_every");
            main.appState.showUpdateEvery = StorageLocator.getTagInt( mainSection, "show_update_alert_every");
            main.appState.showUpdateAfterDays = StorageLocator.getTagInt( mainSection, "show_update_alert_after_days");
            main.appState.showBuyEvery = StorageLocator.getTagInt( mainSection, "show_buy_alert_every");
            main.appState.showBuyAfterDays = StorageLocator.getTagInt( mainSection, "show_buy_alert_after_days");
            main.appState.showCrossAfterDays = StorageLocator.getTagInt( mainSection, "show_cross_alert_after_days");
            main.appState.showCrossEveryStandard = StorageLocator.getTagInt( mainSection, "show_cross_alert_if_not_pressed_every");
            main.appState.showCrossEveryIfSuccessful = StorageLocator.getTagInt( mainSection, "show_cross_alert_if_pressed_every");

            AppConstants.baseUrl = StorageLocator.getTagString( mainSection, "alternative_link_content");
            AppConstants.imageBaseUrl = StorageLocator.getTagString( mainSection, "alternative_link_images");

            // If one getTagFloat call throws, the remaining assignments in this block are skipped
            // and those fields keep their previous values.
            try {
                AppConstants.fullPrice = StorageLocator.getTagFloat( price, "price_full");
                AppConstants.mediumPrice = StorageLocator.getTagFloat(price ,"price_year");
                AppConstants.lowPrice = StorageLocator.getTagFloat(price ,"price_month");
            }catch (Exception e){
            }

            // Discount prices start equal to the regular prices, so a sale block whose prices fail
            // to parse leaves no discount.
            BillingManager.discountFullPrice = AppConstants.fullPrice;
            BillingManager.discountYearPrice = AppConstants.mediumPrice;
            BillingManager.discountMonthPrice = AppConstants.lowPrice;

            BillingManager.promoDismissed = StorageLocator.getTagBoolean( sale, "sale_disabled");
            BillingManager.discountLevel = StorageLocator.getTagInt( sale, "sale_id");
            BillingManager.billingReady = StorageLocator.getTagBoolean( sale, "sale_notify");
            String startTimeS = StorageLocator.getTagString(sale, "sale_start");
            String endTimeS = StorageLocator.getTagString(sale, "sale_end");
            // Dates parse as day.month.year at midnight in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

            Date startDate;
            Date endDate;
            // If the start date fails to parse, the end date is not parsed either and both promo
            // times keep their old values.
            try {
                startDate = format.parse(startTimeS);
                long milliseconds = startDate.getTime();
                BillingManager.promoStartTime = milliseconds;

                endDate = format.parse(endTimeS);
                milliseconds = endDate.getTime();
                BillingManager.promoEndTime = milliseconds;

            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                BillingManager.discountFullPrice = StorageLocator.getTagFloat( sale, "sale_full");
                BillingManager.discountYearPrice = StorageLocator.getTagFloat(sale ,"sale_year");
                BillingManager.discountMonthPrice = StorageLocator.getTagFloat(sale ,"sale_month");
            }catch (Exception e){
            }

            main.developerAlert.alertDisabled = StorageLocator.getTagBoolean( alert, "alert_disabled");
            main.developerAlert.alertId = StorageLocator.getTagInt( alert, "alert_id");

            main.developerAlert.alertCaption = StorageLocator.getTagString( alert, "alert_caption");
            main.developerAlert.alertCaptionPt = StorageLocator.getTagString(alert ,"alert_caption-pt");
            main.developerAlert.alertCaptionEs = StorageLocator.getTagString(alert ,"alert_caption-es");
            main.developerAlert.alertCaptionFr = StorageLocator.getTagString(alert ,"alert_caption-fr");
            main.developerAlert.alertCaptionRu = StorageLocator.getTagString(alert ,"alert_caption-ru");
            main.developerAlert.alertText = StorageLocator.getTagString( alert, "alert_text");
            main.developerAlert.alertTextPt = StorageLocator.getTagString(alert ,"alert_text-pt");
            main.developerAlert.alertTextEs = StorageLocator.getTagString(alert ,"alert_text-es");
            main.developerAlert.alertTextFr = StorageLocator.getTagString(alert ,"alert_text-fr");
            main.developerAlert.alertTextRu = StorageLocator.getTagString(alert ,"alert_text-ru");

            main.developerAlert.alertLink = StorageLocator.getTagString( alert, "alert_link");
            main.developerAlert.alertImageLink = StorageLocator.getTagString( alert, "alert_image_link");

            String startTimeA = StorageLocator.getTagString( alert, "alert_start");
            String endTimeA = StorageLocator.getTagString( alert, "alert_end");
            Date startDateA;
            Date endDateA;
            try {
                startDateA = format.parse(startTimeA);
                long milliseconds = startDateA.getTime();
                main.developerAlert.alertStartTime = milliseconds;

                endDateA = format.parse(endTimeA);
                milliseconds = endDateA.getTime();
                main.developerAlert.alertEndTime = milliseconds;

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Everything before the first cross entry is dropped. With no cross tag (indexOf gives -1)
            // the response is kept whole, and the loop below finds no entry.
            response = response.substring(Math.max(0, response.indexOf("<cross>")), response.length() );
            ArrayList<PreferenceData> items = new ArrayList<>();
            while (response.indexOf("<cross>") != -1 && response.indexOf("</cross>") != -1){
                // The slice starts after "<cross>" and includes the closing "</cross>"; tag
                // lookups run only within this one entry.
                String cross = response.substring(response.indexOf("<cross>")+ new String("<cross>").length(), response.indexOf("</cross>")+ new String("</cross>").length() );
                PreferenceData data = new PreferenceData();
                data.crossId = StorageLocator.getTagInt( cross, "id");
                data.app = StorageLocator.getTagString( cross, "app");
                data.appPt = StorageLocator.getTagString( cross, "app-pt");
                data.appEs = StorageLocator.getTagString( cross, "app-es");
                data.appFr = StorageLocator.getTagString( cross, "app-fr");
                data.appRu = StorageLocator.getTagString( cross, "app-ru");
                data.description = StorageLocator.getTagString( cross, "description");
                data.descriptionPt = StorageLocator.getTagString( cross, "description-pt");
                data.descriptionEs = StorageLocator.getTagString( cross, "description-es");
                data.descriptionFr = StorageLocator.getTagString( cross, "description-fr");
                data.descriptionRu = StorageLocator.getTagString( cross, "description-ru");
                data.storeUrl = StorageLocator.getTagString( cross, "link");
                data.iconUrl = StorageLocator.getTagString( cross, "icon");
                data.screen1 = StorageLocator.getTagString( cross, "screen1");
                data.screen2 = StorageLocator.getTagString( cross, "screen2");
                data.screen3 = StorageLocator.getTagString( cross, "screen3");

                items.add(data);
                // Dropping everything up to and including the first "</cross>" shortens response
                // on each pass, so the loop ends.
                response =response.substring(response.indexOf("</cross>")+ new String("</cross>").length(), response.length() );
            }
            // Example: lastShowedCrossId 3 and entry ids 2, 5, 7 give best = 1 (id 5); if every id
            // is 3 or lower, entry 0 is used.
            int best = 0;
            if (items.size() > 0){
                best = -1;
                // first entry newer than the one already shown, otherwise the first one
                for(int k=0;k<items.size();k++){
                    if (main.appState.lastShowedCrossId < items.get(k).crossId) {
                        best = k;
                        break;
                    }
                }
                // With no entries, main.crossPromo keeps its previous value.
                main.crossPromo = items.get(best == -1 ? 0 : best);
            }
        }
        else {
            try {
                // Deleting the invalid file means the exists() check skips it on a later run.
                file.delete();
            } catch (Exception ignored) {
            }
        }

        return 10000;
    }
    /**
     * Returns true if any of the five last-shown timestamps lies within 86400000 ms (24 hours) of
     * now; for example, a buy dialog shown 2 hours ago makes it true.
     */
    protected boolean shownWithinLastDay(){
        long now = System.currentTimeMillis();
        boolean recent=false;
        try {
            if (now-main.appState.lastShowCrossDate >= 86400000 && now-main.appState.lastShowRateusDate >= 86400000 &&
                    now-main.appState.lastShowBuyDate >= 86400000 && now-main.appState.lastShowDeveloperDate >= 86400000 &&
                    now-main.appState.lastShowUpdateDate >= 86400000) {
                recent=false;
            } else {
                recent=true;
            }
        } catch (Exception e){
        }
        return recent;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * Runs on the UI thread after doInBackground; each early return below suppresses every later
     * dialog.
     */
    protected void onPostExecute(Integer result) {
        try {
            // The view is hidden before any of the checks, so it is hidden whatever the outcome.
            main.updateViewVisibility(false);
        } catch (Exception e){
        }

        if (isInvalid) {
            return;
        }
        if (shownWithinLastDay()){
            return;
        }
        // Dialogs are skipped when more than 7 seconds have passed since the task was started.
        if (System.currentTimeMillis() - startTime > 7000){
            return;
        }

        if (! BillingManager.promoDismissed){
            // A sale is recorded as shown only once per sale_id and only while now lies strictly
            // between the parsed start and end times.
            if (main.appState.lastShowedSaleId != BillingManager.discountLevel && BillingManager.promoStartTime < System.currentTimeMillis() && System.currentTimeMillis() < BillingManager.promoEndTime) {
                main.appState.lastShowedSaleId = BillingManager.discountLevel;
                try {
                    Date date = new Date(BillingManager.promoEndTime);
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
                }catch (Exception e) {
                }
            }
        }
        if (!main.developerAlert.alertDisabled) {
            // A shown developer alert ends the method, so no other dialog follows it.
            if (Dialogs.showDeveloperAlert()) {
                return;
            }
        }
        boolean shouldShowCrossPromo=false;
        if (!main.appState.dontShowCross) {
            long now2 = System.currentTimeMillis();
            // The division is on longs, so days are truncated before Math.round; 2.9 days since
            // first launch counts as 2.
            if (Math.round((now2-main.appState.firstLaunch)/86400000) >= main.appState.showCrossAfterDays) {
                // Every one of the seven promo fields must be non-null and non-empty.
                if (main.crossPromo.app != null && main.crossPromo.app.length() > 0 && main.crossPromo.description != null && main.crossPromo.description.length() > 0 &&
                        main.crossPromo.storeUrl != null && main.crossPromo.storeUrl.length() > 0 && main.crossPromo.iconUrl != null && main.crossPromo.iconUrl.length() > 0 &&
                        main.crossPromo.screen1 != null && main.crossPromo.screen1.length() > 0 && main.crossPromo.screen2 != null && main.crossPromo.screen2.length() > 0 &&
                        main.crossPromo.screen3 != null && main.crossPromo.screen3.length() > 0) {
                    long now = System.currentTimeMillis();
                    // The required gap depends on whether the promo was clicked before; with
                    // showCrossEveryStandard 3 and no click, at least 259200000 ms must have
                    // passed since the last cross dialog.
                    if (((!main.appState.crossSuccessfulClick && now - main.appState.lastShowCrossDate >= 86400000L * main.appState.showCrossEveryStandard) ||
                            (main.appState.crossSuccessfulClick && now - main.appState.lastShowCrossDate >= 86400000L * main.appState.showCrossEveryIfSuccessful))) {
                        shouldShowCrossPromo=true;
                    }
                }
            }
        }
        if (shouldShowCrossPromo) {
            Dialogs.showCrossPromo();
        }
        else {
            // The buy and update fallbacks run only when the cross promo is not chosen and
            // showPromoDialog returns false.
            if (!Dialogs.showPromoDialog(context, false)) {
                boolean showedBuyAlert = false;
                if ((int) Math.round((System.currentTimeMillis()-main.appState.firstLaunch)/86400000) >= main.appState.showBuyAfterDays) {
                    // The comparison is strict, so exactly showBuyEvery days since the last buy
                    // dialog is not enough.
                    if (System.currentTimeMillis() - main.appState.lastShowBuyDate > 86400000L * main.appState.showBuyEvery) {
                        showedBuyAlert = true;
                        BillingManager.showRemoveAdsDialog(activity);
                    }

                }
                // The update dialog is considered only when the buy dialog was not shown in this
                // pass.
                if (!showedBuyAlert && !main.appState.dontShowUpdate) {
                    if (Math.round((System.currentTimeMillis() - main.appState.firstLaunch) / 86400000) >= main.appState.showUpdateAfterDays) {
                        if (this.currentVersion > 95) {
                            if (System.currentTimeMillis() - main.appState.lastShowUpdateDate > 86400000L * main.appState.showUpdateEvery) {
                                Dialogs.showUpdateDialog();
                            }
                        }
                    }
                }
            }
        }
    }


}
