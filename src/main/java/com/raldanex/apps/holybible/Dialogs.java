/*
 * Builds and shows the app's modal dialogs as static helpers: font settings, reading statistics,
 * promotions and alerts, downloads, notes, verse highlights, breadcrumb navigation and bookmarks.
 * Each dialog takes its starting values from AppSettings and the shared main state. Its button
 * handlers write the results back there and then either rebuild the pager or patch the visible
 * page's views in place. Several helpers are built on main.appContext and are shown only while
 * main.isResumed is set, but they record their show dates or ids before that check. Verse-level
 * changes find views on the current page by verse index plus fixed id offsets.
 */
package com.raldanex.apps.holybible;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Dialogs {
    //    Font choice edited in the font dialog

    static String fontFace;
    /**
     * Static so the nested listeners and the OK handler share one working copy; showFontDialog
     * reloads both from AppSettings each time it opens.
     */
    static boolean fontBold;

    /**
     * Edits go only to fontFace, fontBold and the seek bar until OK or Default writes AppSettings
     * and rebuilds the pager, so Cancel or back needs no undo. activity hosts the nested face-list
     * dialog, and context builds the main one.
     */
    public static void showFontDialog(final Activity activity, final Context context) {

        // Reloaded on every opening, so a face picked in an earlier, cancelled session doesn't
        // carry over.
        fontFace = AppSettings.fontFace;
        fontBold = AppSettings.fontBold;
        int sliderUnit = StorageLocator.spToPx(1); // pixels per 1 sp

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(main.appContext);
        View view = inflater.inflate(R.layout.alerts_fontsize, null);
        builder.setView(view);
        LinearLayout fontblock = (LinearLayout) view.findViewById(R.id.fontblock);
        fontblock.setVisibility(View.VISIBLE);
        final SeekBar bar = (SeekBar) view
                .findViewById(R.id.seekbar);
        final TextView fontSize = (TextView) view.findViewById(R.id.text);
        LinearLayout fontFaceClicker = (LinearLayout) view.findViewById(R.id.fontFaceClicker);
        final TextView fontFaceText = (TextView) view.findViewById(R.id.fontface);
        final CheckBox fontBoldText = (CheckBox) view.findViewById(R.id.fontbold);
        final TextView sampleText = (TextView) view.findViewById(R.id.sampleText);
        final TextView sampleText2 = (TextView) view.findViewById(R.id.sampleText2);
        // layout gets the tiled reading background built further down, so the samples are
        // previewed on the same backdrop as the pages.
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
        final View intervalView = view.findViewById(R.id.interval);
        final LinearLayout fontPanel = (LinearLayout) view
                .findViewById(R.id.font_panel);
        fontPanel.setVisibility(View.VISIBLE);

        LinearLayout font_size_0 = (LinearLayout) view
                .findViewById(R.id.font_size_0);
        LinearLayout font_size_1 = (LinearLayout) view
                .findViewById(R.id.font_size_1);
        LinearLayout font_size_2 = (LinearLayout) view
                .findViewById(R.id.font_size_2);
        LinearLayout font_size_3 = (LinearLayout) view
                .findViewById(R.id.font_size_3);
        LinearLayout font_size_4 = (LinearLayout) view
                .findViewById(R.id.font_size_4);

        builder.setTitle(context.getResources().getString(R.string.app_prefs_font_face_and_size));

        String shortFaceName;
        // The face is shown without its extension: "Name.ttf" becomes "Name", and a name with no
        // dot is shown as it is.
        if (fontFace.indexOf(".") != -1) {
            shortFaceName = fontFace.substring(0, fontFace.indexOf("."));
        } else {
            shortFaceName = fontFace;
        }

        fontFaceText.setText(shortFaceName);
        fontBoldText.setChecked(fontBold);
        fontBoldText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Flips fontBold instead of reading isChecked, so fontBold tracks the box only because
            // the listener fires once per real change. For example, the face list's
            // setChecked(false) fires it only when the box was checked, and that turns true into
            // false.
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // switch boolean value stored in fontBold
                fontBold ^= true;
                //apply fontBold or default face from file
                StorageLocator.applySystemFont(sampleText, fontFace, fontBold);
                StorageLocator.applySystemFont(sampleText2, fontFace, fontBold);
            }
        });

        // Opens a second dialog of faces: a header row marked by the "Header!" prefix, the bundled
        // names from fFontFacePrefsArray, then whatever StorageLocator.listSystemFonts returns, in
        // that order.
        fontFaceClicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // header, basic fonts and system fonts
                final ArrayList<String> list = new ArrayList<String>();
                list.add("Header!" + main.appContext.getResources().getString(R.string.app_basic_fonts));
                list.addAll(Arrays.asList(context.getResources().getStringArray(R.array.fFontFacePrefsArray)));
                list.addAll(Arrays.asList(StorageLocator.listSystemFonts()));
                final String[] fontStrings = list.toArray(new String[0]);

                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.menu_list);
                // set custom background
                try {
                    // If setting the white window background fails, the error is ignored and the
                    // dialog keeps its default background.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white_color)));
                } catch (Exception e) {

                }


                dialog.setTitle(context.getResources().getString(R.string.app_prefs_font_face_and_size));

                // set values for the list view
                final ListView menuList = (ListView) dialog.findViewById(R.id.menuView);
                // Finds the row of the face being edited so the adapter can mark it; if no entry
                // matches exactly, row 0 (the header) is used.
                int pos = 0;
                for (int j = 0; j < fontStrings.length; j++) {
                    if (fontStrings[j].equals(fontFace)) {
                        pos = j;
                        break;
                    }
                }

                final FontMenuAdapter fontAdapter = new FontMenuAdapter(activity, fontStrings, menuList, pos, true);
                menuList.setAdapter(fontAdapter);

                // setSelection puts the given row at the top, so subtracting 2 leaves two rows
                // above the current face: a face at row 10 makes row 8 the first visible one.
                pos -= 2;
                menuList.setSelection(pos);
                menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int which, long id) {

                        // list and fontStrings hold the same entries in the same order, so which
                        // indexes either of them. A header row returns at once, and the list stays
                        // open.
                        String fontSelected = list.get(which);
                        //return font change if this is Header
                        if (fontSelected.indexOf("Header!") == 0) return;

                        //let free users know that some of these fonts reqiure premium version
                        if (AdManager.isAdsEnabled() && !AppSettings.rewardedFont) {
                            // decide if this item is one of the premium fonts
                            if (fontSelected.equals("Caveat") || fontSelected.equals("Exo2")
                                    || fontSelected.equals("Manrope") || fontSelected.equals("Merriweather")
                                    || fontSelected.equals("Muli") || fontSelected.equals("OldStandardTT") || fontSelected.equals("Ubuntu")) {
                                // Reached for the seven named faces when ads are enabled and
                                // rewardedFont is unset. The rewarded offer gets fontAdapter, the
                                // choice is not applied, and the face list stays open.
                                AdManager.showRewardedDialog(activity, fontAdapter, 1);
                                return;
                            }
                        }

                        // Only the dialog copy changes here; AppSettings keeps the old face until OK
                        // is pressed, so Cancel discards it.
                        fontFace = fontSelected;
                        // Same extension-stripping rule as when the dialog opened.
                        String shortFaceName;
                        if (fontFace.indexOf(".") != -1) {
                            shortFaceName = fontFace.substring(0, fontFace.indexOf("."));
                        } else {
                            shortFaceName = fontFace;
                        }
                        fontFaceText.setText(shortFaceName);
                        // Bold is reset for the new face. If the box was checked, this fires the
                        // checked listener, which sets fontBold to false before the two samples
                        // below are redrawn.
                        fontBoldText.setChecked(false);
                        StorageLocator.applySystemFont(sampleText, fontFace, fontBold);
                        StorageLocator.applySystemFont(sampleText2, fontFace, fontBold);

                        // Closes only the face list; the font dialog stays open for OK, Cancel or
                        // Default.
                        dialog.dismiss();
                    }

                });
                dialog.show();
            }

        });

        // Each preset sets progress one below the size it shows: 19, 21, 23, 25 and 27 give 20,
        // 22, 24, 26 and 28 sp. When the value changes, setProgress also triggers the seek bar
        // listener, which makes the same updates again.
        font_size_0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bar.setProgress(19);
                fontSize.setText((bar.getProgress() + 1) + " sp");
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
                sampleText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
            }
        });

        font_size_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bar.setProgress(21);
                fontSize.setText((bar.getProgress() + 1) + " sp");
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
                sampleText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
            }
        });

        font_size_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bar.setProgress(23);
                fontSize.setText((bar.getProgress() + 1) + " sp");
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
                sampleText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
            }
        });

        font_size_3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bar.setProgress(25);
                fontSize.setText((bar.getProgress() + 1) + " sp");
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
                sampleText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
            }
        });

        font_size_4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bar.setProgress(27);
                fontSize.setText((bar.getProgress() + 1) + " sp");
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
                sampleText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
            }
        });

        // create background drawable
        Resources res = main.appContext.getResources();
        // Decodes the drawable named after AppSettings.background plus "_x", looked up by name in
        // the app package, as the base of the sample backdrop.
        Bitmap backImage = BitmapFactory.decodeResource(
                res,
                res.getIdentifier("drawable/" + AppSettings.background + "_x",
                        null, main.appContext.getPackageName()));

        //check modified
        if (AppSettings.backgroundBrightness != 0.0f || AppSettings.backgroundContrast != 1.0f) {
            backImage = StorageLocator.adjustBrightnessContrast(backImage, AppSettings.backgroundContrast, AppSettings.backgroundBrightness);
        }

        if (AppSettings.backgroundSaturation != 0) {
            // Saturation is stored as an offset from 0 and passed shifted by 100: a stored -30 is
            // applied as 70.
            backImage = StorageLocator.applySaturation(backImage, AppSettings.backgroundSaturation + 100);
        }
        if (AppSettings.backgroundHue != 0.0f) backImage = StorageLocator.rotateHue(backImage, AppSettings.backgroundHue);

        BitmapDrawable backDrawable = new BitmapDrawable(backImage);
        // Repeats the bitmap in both directions instead of stretching it over the sample area.
        backDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        layout.setBackground(backDrawable);

        // load face and styles from preferences
        StorageLocator.applySystemFont(sampleText, AppSettings.fontFace, AppSettings.fontBold);
        StorageLocator.applySystemFont(sampleText2, AppSettings.fontFace, AppSettings.fontBold);
        sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                AppSettings.fontSize);
        sampleText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                AppSettings.fontSize);
        // The samples use the saved line spacing and brightness, which this dialog never changes,
        // so only face, weight and size vary in the preview.
        sampleText.setLineSpacing(0, AppSettings.lineSpacing);
        sampleText2.setLineSpacing(0, AppSettings.lineSpacing);
        sampleText.setTextColor(StorageLocator.grayColor(true, AppSettings.fontBrightness));
        sampleText2.setTextColor(StorageLocator.grayColor(true, AppSettings.fontBrightness));
        // Gap between the two samples in pixels: verseInterval × fontSize × pixels per sp,
        // truncated. With 0.5, 24 and 3 it is 36. It uses the saved size and doesn't follow the
        // slider.
        intervalView.setMinimumHeight((int) (AppSettings.verseInterval * AppSettings.fontSize * sliderUnit));

        // Progress 0 to 95 covers 1 to 96 sp.
        bar.setMax(95);
        // AppSettings.fontSize is stored in sp and progress is one less, matching the "+ 1"
        // everywhere the bar is read.
        bar.setProgress(AppSettings.fontSize - 1);
        fontPanel.setVisibility(View.VISIBLE);
        fontSize.setText((AppSettings.fontSize) + " sp");

        builder.setCancelable(true);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(R.string.app_item_ok,
                new DialogInterface.OnClickListener() {
                    // Commits the working copies and resets lastVerseIndex to -1. It then gives
                    // the pager a new VersePagerAdapter so every page renders with the new face
                    // and size. The size is assigned only when it differs from the slider value.
                    public void onClick(DialogInterface dialog, int id) {

//                    	store the preference
                        if (AppSettings.fontSize != bar.getProgress() + 1)
                            AppSettings.fontSize = (bar.getProgress() + 1);
                        AppSettings.lastVerseIndex = -1;
                        AppSettings.fontFace = fontFace;
                        AppSettings.fontBold = fontBold;

                        // rebuild the pages with the new font
                        main.pageAdapter = new VersePagerAdapter(main.appContext, main.pageIds);
                        main.pager.setAdapter(main.pageAdapter);

//						scroll to position
                        for (int i = 0; i < main.pageIds.length; i++) {
                            // Linear search for the page whose id equals AppSettings.recUid, then
                            // an unanimated jump; if no id matches, the pager stays where
                            // setAdapter left it.
                            if (main.pageIds[i] == AppSettings.recUid) {
                                main.pager.setCurrentItem(i, false);
                                break;
                            }
                        }
                        ActionBarManager.updateActionBar(false);
                    }
                });

        builder.setNegativeButton(R.string.app_item_cancel,
                new DialogInterface.OnClickListener() {
                    // Nothing outside the dialog has changed yet, so Cancel has nothing to undo.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setNeutralButton(R.string.app_item_default,
                new DialogInterface.OnClickListener() {
                    // Writes fixed defaults, 24 sp and non-bold "Libertine", no matter what the
                    // dialog shows, then rebuilds and repositions the pager the same way as OK.
                    public void onClick(DialogInterface dialog, int id) {
//                    	store the preference
                        AppSettings.fontSize = 24;
                        AppSettings.lastVerseIndex = -1;
                        AppSettings.fontFace = "Libertine";
                        AppSettings.fontBold = false;

                        // rebuild the pages with the default font
                        main.pageAdapter = new VersePagerAdapter(main.appContext, main.pageIds);
                        main.pager.setAdapter(main.pageAdapter);

//						scroll to position
                        for (int i = 0; i < main.pageIds.length; i++) {
                            if (main.pageIds[i] == AppSettings.recUid) {
                                main.pager.setCurrentItem(i, false);
                                break;
                            }
                        }
                        ActionBarManager.updateActionBar(false);
                    }
                });

        // Back or an outside tap ends up here; like Cancel, it leaves AppSettings untouched.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        // Listener for seekBar changes
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each slider move shows progress + 1 sp on the label and both samples;
            // AppSettings.fontSize changes only on OK.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSize.setText((bar.getProgress() + 1) + " sp");
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));
                sampleText2.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (bar.getProgress() + 1));

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });

        builder.create();
        builder.show();
    }

    //  This method updates contents of statistic dialogs
    static void updateReadRate(View view, int numDays, int rowCount, long firstReadTime, long row_read_count) {

        // Fills the statistics view. targetRate is rowCount / numDays, readRate is rows read per
        // elapsed day, percent compares the two, and the day estimate projects rowCount at the
        // current pace. Both rates are shown with exactly one decimal.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        float targetRate = (float) rowCount / (float) numDays;
        // Elapsed days since firstReadTime as a float: 36 hours gives 1.5.
        float dayCount = (float) (System.currentTimeMillis() - firstReadTime) / (24 * 60 * 60 * 1000);
        long roundDayCount = Math.round(dayCount);
        // Less than half a day rounds to 0, so it is raised to 1 to keep the divisor of readRate
        // at least 1.
        if (roundDayCount == 0) roundDayCount = 1;

        float readRate = (float) row_read_count / roundDayCount;
        long percent = 0;
        // These defaults stay when nothing has been read, because both values are computed only
        // from a nonzero readRate.
        long number_of_days = -1;


        if (readRate != 0) {
            // Worked example: rowCount 1000, numDays 100, 20 days since the first read and 150
            // rows read give targetRate 10 and readRate 7.5. number_of_days is round(1000 / 7.5) -
            // 20 = 133 - 20 = 113, and percent is round(100 × 7.5 / 10) = 75. The days subtracted
            // are Math.round(dayCount), so in the first half day 0 is subtracted, not 1.
            number_of_days = (Math.round((float) rowCount / readRate)) - Math.round(dayCount);
            percent = Math.round(100 * readRate / targetRate);
        }
        TextView readRatePercent = (TextView) view.findViewById(R.id.readrate_percentage);
        readRatePercent.setText(percent + " %");
        TextView readRatePercentText = (TextView) view.findViewById(R.id.readrate_percentage_text);
        LinearLayout circle = (LinearLayout) view.findViewById(R.id.circle);

        // Bands: 90–110 normal, 71–89 slow, 70 or less very slow, 111–129 very good, 130 and up
        // great; the three upper bands share the green circle. The example's 75 falls in slow and
        // gets orange. With nothing read, percent is 0 and the very-slow band shows.
        if (percent >= 90 && percent <= 110) {
            readRatePercentText.setText(main.appContext.getResources().getString(R.string.app_readrate_normal));
            circle.setBackground(main.appContext.getResources().getDrawable(R.drawable.round_circle_green));
        } else if (percent > 70 && percent < 90) {
            readRatePercentText.setText(main.appContext.getResources().getString(R.string.app_readrate_slow));
            circle.setBackground(main.appContext.getResources().getDrawable(R.drawable.round_circle_orange));
        } else if (percent <= 70) {
            readRatePercentText.setText(main.appContext.getResources().getString(R.string.app_readrate_very_slow));
            circle.setBackground(main.appContext.getResources().getDrawable(R.drawable.round_circle_red));
        } else if (percent > 110 && percent < 130) {
            readRatePercentText.setText(main.appContext.getResources().getString(R.string.app_readrate_very_good));
            circle.setBackground(main.appContext.getResources().getDrawable(R.drawable.round_circle_green));
        } else if (percent >= 130) {
            readRatePercentText.setText(main.appContext.getResources().getString(R.string.app_readrate_great));
            circle.setBackground(main.appContext.getResources().getDrawable(R.drawable.round_circle_green));
        }

        TextView readRateDay = (TextView) view.findViewById(R.id.readrate_day);
        readRateDay.setText(nf.format(readRate));
        TextView estimatedDays = (TextView) view.findViewById(R.id.estimated_days);
        TextView estimatedDaysText = (TextView) view.findViewById(R.id.estimated_days_days);

        // With nothing read, the estimate reads as unavailable and its "days" suffix is cleared.
        if (row_read_count > 0) {
            estimatedDays.setText(Long.toString(number_of_days));
        } else {
            estimatedDays.setText(main.appContext.getResources().getString(R.string.app_unavailable));
            estimatedDaysText.setText("");
        }
        TextView estimatedDate = (TextView) view.findViewById(R.id.estimated_date);
        // Projected finish date: firstReadTime plus round(rowCount / readRate) whole days, 133
        // days in the example. It is displayed only when row_read_count > 0, which also guarantees
        // a nonzero readRate. It is formatted as year, short month name and day in the default
        // locale.
        long dateCount = firstReadTime + (Math.round((float) rowCount / readRate) * 24L * 60 * 60 * 1000);
        estimatedDate.setText(row_read_count > 0 ? String.format("%1$tY %1$tb %1$td", new Date(dateCount)) : main.appContext.getResources().getString(R.string.app_unavailable));

        TextView statTargetDays = (TextView) view.findViewById(R.id.stat_targetdays);
        statTargetDays.setText(numDays + " " + main.appContext.getResources().getString(R.string.app_days));

        TextView targetDay = (TextView) view.findViewById(R.id.target_day);
        targetDay.setText(nf.format(targetRate));
    }

    public static void showCrossPromo() {
        // The show date and the promo id are saved before anything else, so they are recorded even
        // when main.isResumed is false and the dialog never appears.
        AppSettings.lastShowCrossDate = System.currentTimeMillis();

        AppSettings.lastShowedCrossId = main.crossPromo.crossId;

        String promoTitle = main.crossPromo.app;
        String promoDescription = main.crossPromo.description;

        // get localized values
        String systemLanguage = Locale.getDefault().getLanguage().toUpperCase();
        // Language codes PT, ES, FR and RU choose localized fields; any other language keeps the
        // base title and description.
        if (systemLanguage.equals("PT")) {
            promoTitle = main.crossPromo.appPt;
            promoDescription = main.crossPromo.descriptionPt;
        } else if (systemLanguage.equals("ES")) {
            promoTitle = main.crossPromo.appEs;
            promoDescription = main.crossPromo.descriptionEs;
        } else if (systemLanguage.equals("FR")) {
            promoTitle = main.crossPromo.appFr;
            promoDescription = main.crossPromo.descriptionFr;
        } else if (systemLanguage.equals("RU")) {
            promoTitle = main.crossPromo.appRu;
            promoDescription = main.crossPromo.descriptionRu;
        }
//		fallback for empty fields
        if (promoTitle == null || promoTitle.equals("")) promoTitle = main.crossPromo.app;
        // Title and description each fall back to the base field on their own when the localized
        // one is null or empty, so one may be localized while the other isn't.
        if (promoDescription == null || promoDescription.equals(""))
            promoDescription = main.crossPromo.description;

        AlertDialog.Builder builder = new AlertDialog.Builder(main.appContext);
        LayoutInflater inflater = LayoutInflater.from(main.appContext);
        final View view = inflater.inflate(R.layout.alerts_cross, null);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(promoTitle);
        builder.setInverseBackgroundForced(true);
        // load confirm dialog items
        TextView app = (TextView) view.findViewById(R.id.app);
        TextView description = (TextView) view.findViewById(R.id.description);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        ImageView screen1 = (ImageView) view.findViewById(R.id.screen1);
        ImageView screen2 = (ImageView) view.findViewById(R.id.screen2);
        ImageView screen3 = (ImageView) view.findViewById(R.id.screen3);
        final CheckBox dontShowAgain = (CheckBox) view.findViewById(R.id.checkBox);
        app.setText(promoTitle);
        // The description is HTML and is rendered as styled text: with FROM_HTML_MODE_LEGACY on
        // API 24 and later, and with the one-argument form before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            description.setText(Html.fromHtml(promoDescription, Html.FROM_HTML_MODE_LEGACY));
        } else {
            description.setText(Html.fromHtml(promoDescription));
        }

        builder.setPositiveButton(R.string.app_item_ok,
                new DialogInterface.OnClickListener() {
                    // OK marks crossSuccessfulClick, stores the opt-out if the box is ticked, and
                    // opens storeUrl with ACTION_VIEW through the application context.
                    public void onClick(DialogInterface dialog, int id) {
                        //update settings
                        AppSettings.crossSuccessfulClick = true;
                        if (dontShowAgain.isChecked()) {
                            AppSettings.dontShowCross = true;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(main.crossPromo.storeUrl));
                        main.appContext.startActivity(intent);
                    }
                });

        builder.setNegativeButton(R.string.app_item_later,
                new DialogInterface.OnClickListener() {
                    // Later only stores the opt-out; crossSuccessfulClick keeps its previous
                    // value.
                    public void onClick(DialogInterface dialog, int id) {
                        if (dontShowAgain.isChecked()) {
                            AppSettings.dontShowCross = true;
                        }
                    }
                });

        // The dialog is created before the images are requested. Picasso fills the icon and the
        // three screenshots asynchronously, so the dialog can appear before they arrive.
        final AlertDialog dialog = builder.create();
        // load images
        Picasso.get().load(main.crossPromo.iconUrl).into(icon);
        Picasso.get().load(main.crossPromo.screen1).into(screen1);
        Picasso.get().load(main.crossPromo.screen2).into(screen2);
        Picasso.get().load(main.crossPromo.screen3).into(screen3);
        // Shown only while the main screen is resumed; otherwise the built dialog is dropped,
        // though its show date and id are already saved.
        if (main.isResumed) {
            dialog.show();
        }

    }

    public static void showDescription(Context context, long titleId) {
        // find out parent title id
        BibleDatabase.TitleInfo titleInfo = main.database.getTitleInfo(titleId);
        // Titles without a description get no dialog.
        if (titleInfo.description == null) return;
        int transparent = context.getResources().getColor(R.color.transparent);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.alerts_description, null);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(context.getResources().getString(R.string.app_item_description));
        builder.setInverseBackgroundForced(true);
        // load confirm dialog items
        TextView text = (TextView) view.findViewById(R.id.text);
        // The text uses the reader's background, size, face and line spacing, so the description
        // looks like page text.
        text.setBackground(main.backgroundDrawable);
        // load face and styles from preferences
        text.setTextSize(AppSettings.fontSize);
        StorageLocator.applySystemFont(text, AppSettings.fontFace, AppSettings.fontBold);
        if (transparent != transparent) {
            text.setBackground(StorageLocator.createButtonDrawable(5, 2, transparent, transparent, true, false));
        }
        text.setTextColor(StorageLocator.createButtonTextColors(transparent, true));
        text.setLineSpacing(0, AppSettings.lineSpacing);
        text.setText(titleInfo.description);

        builder.setPositiveButton(main.appContext.getResources().getString(R.string.app_item_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    public static boolean showDeveloperAlert() {
        // Shows nothing and returns false unless all of these hold: an alert exists with a nonzero
        // id, its base text and caption are non-empty, the current time is strictly after
        // alertStartTime and before alertEndTime, and its id differs from the last one shown.
        if (main.developerAlert == null || main.developerAlert.alertId == 0 ||
                main.developerAlert.alertText == null || main.developerAlert.alertText.equals("")
                || main.developerAlert.alertCaption == null || main.developerAlert.alertCaption.equals("")
                || main.developerAlert.alertStartTime >= System.currentTimeMillis()
                || System.currentTimeMillis() >= main.developerAlert.alertEndTime
                || AppSettings.lastShowedAlertId == main.developerAlert.alertId) {
            return false;
        }

        // The id is stored before display, so each alert is offered once, even if it is never
        // displayed because the screen isn't resumed.
        AppSettings.lastShowedAlertId = main.developerAlert.alertId;
        AppSettings.lastShowDeveloperDate = System.currentTimeMillis();

        String systemLanguage = Locale.getDefault().getLanguage().toUpperCase();
        String alertTitle = main.developerAlert.alertCaption;
        String alertDescr = main.developerAlert.alertText;
        // get local values
        if (systemLanguage.equals("PT")) {
            alertTitle = main.developerAlert.alertCaptionPt;
            alertDescr = main.developerAlert.alertTextPt;
        } else if (systemLanguage.equals("ES")) {
            alertTitle = main.developerAlert.alertCaptionEs;
            alertDescr = main.developerAlert.alertTextEs;
        } else if (systemLanguage.equals("FR")) {
            alertTitle = main.developerAlert.alertCaptionFr;
            alertDescr = main.developerAlert.alertTextFr;
        } else if (systemLanguage.equals("RU")) {
            alertTitle = main.developerAlert.alertCaptionRu;
            alertDescr = main.developerAlert.alertTextRu;
        }


        // fallback for empty localized values
        if (alertTitle == null || alertTitle.equals("")) alertTitle = main.developerAlert.alertCaption;
        // Caption and text fall back to their base fields independently when the localized value
        // is null or empty.
        if (alertDescr == null || alertDescr.equals(""))
            alertDescr = main.developerAlert.alertText;

        AlertDialog.Builder builder = new AlertDialog.Builder(main.appContext);
        LayoutInflater inflater = LayoutInflater.from(main.appContext);
        final View view = inflater.inflate(R.layout.alerts_developer_alert, null);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(alertTitle);
        builder.setInverseBackgroundForced(true);
        // load confirm dialog items
        final TextView textView = (TextView) view.findViewById(R.id.text);
        TextView linkView = (TextView) view.findViewById(R.id.link);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(alertDescr, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(alertDescr));
        }
        // if link and image was set
        if (main.developerAlert.alertLink != null && !(main.developerAlert.alertLink.equals(""))) {
            // Linkify turns web addresses in the link text into tappable spans; without a link,
            // the view keeps its layout content.
            linkView.setText(main.developerAlert.alertLink);
            Linkify.addLinks(linkView, Linkify.WEB_URLS);
        }
        if (main.developerAlert.alertImageLink != null && !(main.developerAlert.alertImageLink.equals(""))) {
            // The image view becomes visible only when an image address is set, and Picasso then
            // loads into it asynchronously.
            image.setVisibility(View.VISIBLE);
            Picasso.get().load(main.developerAlert.alertImageLink).into(image);
        }
        builder.setPositiveButton(R.string.app_item_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        final AlertDialog dialog = builder.create();

        if (main.isResumed) {
            dialog.show();
        }
        // true means the alert passed the checks and was recorded, whether or not it was actually
        // displayed.
        return true;
    }


    public static void showDownloadConfirm(final int position) {
        // position indexes main.bibleItems; -1 stands for no item and opens nothing.
        if (position == -1) return;

//		show download dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(main.appContext);
        LayoutInflater inflater = LayoutInflater.from(main.appContext);
        View view = inflater.inflate(R.layout.alerts_download, null);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(main.appContext.getResources().getString(R.string.app_item_download_title));
        builder.setInverseBackgroundForced(true);

        // load confirm dialog items
        TextView downloadBookText = (TextView) view.findViewById(R.id.downloadBookText);
        // The prompt shows the item's title and short name in bold through Html.fromHtml.
        downloadBookText.setText(Html.fromHtml(main.appContext.getResources().getString(R.string.app_message_download_0) + " <b>" + main.bibleItems[position].title + ", " + main.bibleItems[position].shortName + "</b> ?"));
        builder.setPositiveButton(R.string.app_item_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // storage path for database files
                        String destinationPath = main.database.getStoragePath();
                        // Without a storage path, OK does nothing: no item is locked and no task
                        // starts.
                        if (destinationPath == null) {
                            return;
                        }

                        // The item is locked and the loading flags are set before the task is
                        // created, so they already hold when it starts running.
                        main.bibleItems[position].locked = true;
                        main.isLoading = true;
                        main.cancelLoading = false;
                        // Items with chunkCount above 0 go to DatabaseCopyTask, and all others to
                        // FileDownloadTask; both receive the same path, item and position.
                        if (main.bibleItems[position].chunkCount > 0)
                            new DatabaseCopyTask(destinationPath, main.bibleItems[position], position).execute();
                        else
                            new FileDownloadTask(destinationPath, main.bibleItems[position], position).execute();
                    }
                });

        builder.setNegativeButton(R.string.app_item_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    /**
     * bibleId, chapterId and verseId together identify the note in main.bookmarkStore; a verseId
     * of -1 means a title note, which also gets the featured-flag checkbox.
     */
    public static void showNoteEditor(Context context, final long bibleId, final long chapterId, final long verseId, final String verseReference) {
//		show note editor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(main.appContext);
        View view = inflater.inflate(R.layout.alerts_edit_note, null);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(main.appContext.getResources().getString(R.string.app_item_note));
        builder.setInverseBackgroundForced(true);
        final EditText noteText = (EditText) view.findViewById(R.id.noteText);
        final CheckBox noteCbxFlag = (CheckBox) view.findViewById(R.id.noteCbxFlag);

//		hide featured note checkbox for verse notes, keep it for title notes
        if (verseId != -1) {
            noteCbxFlag.setVisibility(View.GONE);
        }

        // oldNote decides whether the field is prefilled and whether Delete appears, while hadNote
        // decides whether Save removes an old entry first; the store answers the two questions
        // separately.
        final String oldNote = main.bookmarkStore.getNoteText(bibleId, chapterId, verseId);
        final boolean hadNote = main.bookmarkStore.hasNote(bibleId, chapterId, verseId);
//		set checkbox state for current note
        noteCbxFlag.setChecked(main.bookmarkStore.isNoteFlagged(bibleId, chapterId, verseId));
        if (oldNote != null) {
            noteText.setText(oldNote);
            // selectAll is posted to the view's queue so it runs after the current setup, and the
            // first keystroke then replaces the whole old note.
            noteText.post(new Runnable() {
                public void run() {
                    noteText.selectAll();
                }
            });
        }
        builder.setPositiveButton(context.getResources().getString(R.string.app_item_save),
                new DialogInterface.OnClickListener() {
                   // Save replaces the note instead of editing it: any existing note is deleted,
                   // then the text is added exactly as typed, together with verseReference and the
                   // flag state.
                   public void onClick(DialogInterface dialog, int id) {
//                        delete note if existed before
                       if (hadNote) main.bookmarkStore.deleteNote(bibleId, chapterId, verseId);
                       main.bookmarkStore.addNote(bibleId, chapterId, verseId, noteText.getText().toString(), verseReference, noteCbxFlag.isChecked());
                       // Title notes refresh the headline list from the database's child titles of
                       // AppSettings.recUid.
                       if (verseId == -1) {
                           main.headlineAdapter.setItems(main.database.getChildTitles(AppSettings.recUid), true);
                       }
//                       for readerView update actual content without refreshing whole list
                       else {
                           // The open page is found by chapterId; if no view comes back, only the
                           // store is updated.
                           View currentView = main.pageAdapter.getPageView((int) chapterId);
                           if (currentView != null) {
                               int index = (int) verseId;
                               // Rows are found by verse index plus fixed offsets. The +100000 row
                               // is the note row, and its child 1 holds the text view. The +80000
                               // row is the cell whose nested first image becomes the active note
                               // icon.
                               LinearLayout noteRow = (LinearLayout) currentView.findViewById(index + 100000);
                               noteRow.setVisibility(View.VISIBLE);
                               LinearLayout noteLayout = (LinearLayout) noteRow.getChildAt(1);
                               justifyTextView noteView = (justifyTextView) noteLayout.getChildAt(0);
                               noteView.setText(noteText.getText().toString());
                               LinearLayout noteCell = (LinearLayout) currentView.findViewById(index + 80000);
                               LinearLayout noteBlock = (LinearLayout) noteCell.getChildAt(0);
                               ImageView image = (ImageView) noteBlock.getChildAt(0);
                               image.setImageDrawable(main.appContext.getResources().getDrawable(R.drawable.btn_note));
                           }
                       }
                    }
                });
       // Delete is offered only when there was note text to remove.
       if (oldNote != null)
            builder.setNegativeButton(context.getResources().getString(R.string.app_item_delete),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            main.bookmarkStore.deleteNote(bibleId, chapterId, verseId);
                            if (verseId == -1) {
                                main.headlineAdapter.setItems(main.database.getChildTitles(AppSettings.recUid), true);
                            }
//                            for readerView update actual content without refreshing whole list
                            else {
                               View currentView = main.pageAdapter.getPageView((int) chapterId);
                               if (currentView != null) {
                                    int index = (int) verseId;
                                    LinearLayout noteRow = (LinearLayout) currentView.findViewById(index + 100000);
                                    // hide the note
                                    noteRow.setVisibility(View.GONE);
                                    LinearLayout noteCell = (LinearLayout) currentView.findViewById(index + 80000);
                                    LinearLayout noteBlock = (LinearLayout) noteCell.getChildAt(0);
                                    ImageView image = (ImageView) noteBlock.getChildAt(0);
                                    // Deleting hides the note row and switches the icon to the
                                    // disabled image, with a white variant for the dark theme.
                                    image.setImageDrawable(main.appContext.getResources().getDrawable(main.isDarkTheme ? R.drawable.btn_note_disabled_white : R.drawable.btn_note_disabled));
                                }
                            }
                        }
                    });
        final AlertDialog dialog = builder.create();


        // Clearing these two flags lets the window take focus and the input method, and
        // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open with the dialog. Failures are
        // ignored, and the dialog still opens.
        try {
//            let the soft keyboard show together with the dialog
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {

        }

        dialog.show();
        // Focus is requested after show so the caret lands in the note field; failures are
        // ignored.
        try {
            noteText.requestFocus();
        } catch (Exception e) {

        }
    }

    /**
     * verseId -1 applies the choice to every selected verse on the page for chapterId, and any
     * other value applies it to that verse only.
     */
    public static void showPaletteDialog(final Context context, final long bibleId, final long chapterId, final int verseId, final String verseReference) {
//		show palette dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(main.appContext);
        View view = inflater.inflate(R.layout.alerts_palette_mod, null);
        final int transparent = main.appContext.getResources().getColor(R.color.transparent);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(main.appContext.getResources().getString(R.string.app_item_palette));
        builder.setInverseBackgroundForced(true);

        // Created before the listeners are attached so the clear and swatch handlers can dismiss
        // it.
        final AlertDialog dialog = builder.create();
        LinearLayout startNoColor = (LinearLayout) view.findViewById(R.id.noColorBtn);

        startNoColor.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // If the page view isn't found, nothing changes and the dialog stays open, because
                // dismiss sits inside the same check.
                View currentView = main.pageAdapter.getPageView((int) chapterId);
                if (currentView != null) {
//                    transparent color clicked
                    if (verseId == -1) {
// clear the color of every selected verse
                        for (int i = 0; i <= 500; i++) {
                            {
                                // Checks ids 50000 upward for verses 0 to 500 and stops at the
                                // first missing row, so verses must be numbered from 0 without
                                // gaps: with 31 verses it checks 32 ids.
                                LinearLayout verse = (LinearLayout) currentView.findViewById(i + 50000);
                                if (verse != null) {
                                    LinearLayout verseBlock = (LinearLayout) verse.getChildAt(0);

                                    // Only verses whose content block is selected are cleared; the
                                    // others keep their colors.
                                    if (verseBlock != null && verseBlock.isSelected()) {
                                        // Child 0 of the +50000 row is the verse content, and
                                        // child 0 of the +70000 row is the icon cell. Inside the
                                        // content, child 1 is the verse number, and the text is
                                        // child 0 or 2 depending on text direction.
                                        LinearLayout finalContent = (LinearLayout) ((LinearLayout) currentView.findViewById(i + 50000)).getChildAt(0);
                                        LinearLayout finalPaletteIcon = (LinearLayout) ((LinearLayout) currentView.findViewById(i + 70000)).getChildAt(0);
                                        finalContent.setBackground(StorageLocator.createButtonDrawable(5, 2, transparent, transparent, true, true));
                                        TextView verseNumber = (TextView) finalContent.getChildAt(1);
                                        int transparentColor = main.appContext.getResources().getColor(R.color.transparent);
                                        verseNumber.setTextColor(StorageLocator.createButtonTextColors(transparentColor, !AppSettings.lockClick));
                                        justifyTextView selectedText;
                                        // On right-to-left texts the verse text is the first child,
                                        // otherwise the third.
                                        if (main.currentBible != null && AppSettings.recUid != -1 && main.currentBible.rtl) {
                                            selectedText = (justifyTextView) finalContent.getChildAt(0);
                                        } else {
                                            selectedText = (justifyTextView) finalContent.getChildAt(2);
                                        }
                                        transparentColor = main.appContext.getResources().getColor(R.color.transparent);
                                        selectedText.setTextColor(StorageLocator.createButtonTextColors(transparentColor, !AppSettings.lockClick));
                                        // The stored color is removed using the loop index as the
                                        // verse number.
                                        main.bookmarkStore.deleteColor(bibleId, chapterId, i);

                                        ImageView icon = (ImageView) finalPaletteIcon.getChildAt(0);
                                        // Once a verse has no color, its palette icon is shown
                                        // again; coloring hides it.
                                        icon.setVisibility(View.VISIBLE);

                                        finalPaletteIcon.setBackground(StorageLocator.createButtonDrawable(5, 2, main.appContext.getResources().getColor(R.color.transparent), main.appContext.getResources().getColor(R.color.transparent), true, false));
                                    }
                                } else break;
                            }
                        }
                    } else {
                        // The single-verse path does the same for verseId, without checking the
                        // selected state.
                        LinearLayout finalContent = (LinearLayout) ((LinearLayout) currentView.findViewById(verseId + 50000)).getChildAt(0);
                        LinearLayout finalPaletteIcon = (LinearLayout) ((LinearLayout) currentView.findViewById(verseId + 70000)).getChildAt(0);
                        finalContent.setBackground(StorageLocator.createButtonDrawable(5, 2, transparent, transparent, true, false));
                        TextView verseNumber = (TextView) finalContent.getChildAt(1);
                        int transparentColor = main.appContext.getResources().getColor(R.color.transparent);
                        verseNumber.setTextColor(StorageLocator.createButtonTextColors(transparentColor, !AppSettings.lockClick));
                        justifyTextView selectedText;
                        if (main.currentBible != null && AppSettings.recUid != -1 && main.currentBible.rtl) {
                            selectedText = (justifyTextView) finalContent.getChildAt(0);
                        } else {
                            selectedText = (justifyTextView) finalContent.getChildAt(2);
                        }
                        transparentColor = main.appContext.getResources().getColor(R.color.transparent);
                        selectedText.setTextColor(StorageLocator.createButtonTextColors(transparentColor, !AppSettings.lockClick));
                        main.bookmarkStore.deleteColor(bibleId, chapterId, verseId);

                        ImageView icon = (ImageView) finalPaletteIcon.getChildAt(0);
                        icon.setVisibility(View.VISIBLE);
                        finalPaletteIcon.setBackground(StorageLocator.createButtonDrawable(5, 2, main.appContext.getResources().getColor(R.color.transparent), main.appContext.getResources().getColor(R.color.transparent), true, false));
                    }
                    dialog.dismiss();
                }
            }
        });
//		load color items
		for (int i = 0; i < 2; i++) {
			// Swatches form 2 rows of 4. Their ids are looked up by name: "l" plus row and column
			// for the clickable layout and "c" plus row and column for the image. Slot row × 4 +
			// column indexes AppSettings.colors, so row 1, column 2 is slot 6.
			for (int j = 0; j < 4; j++) {
				int colorImageId = main.appContext.getResources().getIdentifier("c"+Integer.toString(i) + Integer.toString(j), "id", context.getPackageName());
				int colorItemId = main.appContext.getResources().getIdentifier("l"+Integer.toString(i) + Integer.toString(j), "id", context.getPackageName());
				ImageView color_item = ((ImageView) view.findViewById(colorImageId));
				LinearLayout currentColorItem = ((LinearLayout) view.findViewById(colorItemId));
				// The listener needs fixed copies of the loop counters to compute its slot when
				// tapped.
				final int finalI = i;
				final int finalJ = j;
				currentColorItem.setOnClickListener(new View.OnClickListener() {

					 public void onClick(View v) {

						// Same page lookup and the same stay-open rule as the clear button.
						View currentView = main.pageAdapter.getPageView((int) chapterId);
						if (currentView != null) {
//		clicked color item set new background color and save it
							if (verseId == -1) {
// color every selected verse
								for (int i = 0; i <= 500; i++) {
									{
										LinearLayout verse = (LinearLayout) currentView.findViewById(i + 50000);
										if (verse != null) {
											LinearLayout verseBlock = (LinearLayout) verse.getChildAt(0);

											if (verseBlock != null && verseBlock.isSelected()) {
												LinearLayout finalContent = (LinearLayout) ((LinearLayout) currentView.findViewById(i + 50000)).getChildAt(0);
												LinearLayout finalPaletteIcon = (LinearLayout) ((LinearLayout) currentView.findViewById(i + 70000)).getChildAt(0);
												// The color is read from AppSettings.colors at tap
												// time, so a swatch edited through a long press
												// applies its new value.
												finalContent.setBackground(StorageLocator.createButtonDrawable(5, 2, AppSettings.colors[finalI * 4 + finalJ], AppSettings.colors[finalI * 4 + finalJ], true, false));
												TextView verseNumber = (TextView) finalContent.getChildAt(1);
												verseNumber.setTextColor(StorageLocator.createButtonTextColors(AppSettings.colors[finalI * 4 + finalJ], !AppSettings.lockClick));

												justifyTextView selectedText;
												if (main.currentBible != null && AppSettings.recUid != -1 && main.currentBible.rtl) {
													selectedText = (justifyTextView) finalContent.getChildAt(0);
												} else {
													selectedText = (justifyTextView) finalContent.getChildAt(2);
												}
												selectedText.setTextColor(StorageLocator.createButtonTextColors(AppSettings.colors[finalI * 4 + finalJ], !AppSettings.lockClick));


												// Any existing color for the verse is deleted before
												// the new one is added, so each verse keeps one
												// stored color. In this path, the verse's displayed
												// text is stored with it.
												if (main.bookmarkStore.getColor(bibleId, chapterId, i) != 0) {
													main.bookmarkStore.deleteColor(bibleId, chapterId, i);
												}
												main.bookmarkStore.addColor(bibleId, chapterId, i, AppSettings.colors[finalI * 4 + finalJ], (String) selectedText.getText());

												ImageView icon = (ImageView) finalPaletteIcon.getChildAt(0);
												// A colored verse hides its palette icon and tints
												// the icon cell with the chosen color.
												icon.setVisibility(View.GONE);

												finalPaletteIcon.setBackground(StorageLocator.createButtonDrawable(5, 2, AppSettings.colors[finalI * 4 + finalJ], AppSettings.colors[finalI * 4 + finalJ], true, false));
											}
										} else break;
									}
								}
							} else {
								LinearLayout finalContent = (LinearLayout) ((LinearLayout) currentView.findViewById(verseId + 50000)).getChildAt(0);
								LinearLayout finalPaletteIcon = (LinearLayout) ((LinearLayout) currentView.findViewById(verseId + 70000)).getChildAt(0);
								finalContent.setBackground(StorageLocator.createButtonDrawable(5, 2, AppSettings.colors[finalI * 4 + finalJ], AppSettings.colors[finalI * 4 + finalJ], true, true));
								TextView verseNumber = (TextView) finalContent.getChildAt(1);
								verseNumber.setTextColor(StorageLocator.createButtonTextColors(AppSettings.colors[finalI * 4 + finalJ], !AppSettings.lockClick));
								justifyTextView selectedText;
								if (main.currentBible != null && AppSettings.recUid != -1 && main.currentBible.rtl) {
									selectedText = (justifyTextView) finalContent.getChildAt(0);
								} else {
									selectedText = (justifyTextView) finalContent.getChildAt(2);
								}
								selectedText.setTextColor(StorageLocator.createButtonTextColors(AppSettings.colors[finalI * 4 + finalJ], !AppSettings.lockClick));


								if (main.bookmarkStore.getColor(bibleId, chapterId, verseId) != 0) {
									main.bookmarkStore.deleteColor(bibleId, chapterId, verseId);
								}
								// The single-verse path stores the caller's verseReference instead
								// of the verse text.
								main.bookmarkStore.addColor(bibleId, chapterId, verseId, AppSettings.colors[finalI * 4 + finalJ], verseReference);

								ImageView icon = (ImageView) finalPaletteIcon.getChildAt(0);
								icon.setVisibility(View.GONE);
								finalPaletteIcon.setBackground(StorageLocator.createButtonDrawable(5, 2, AppSettings.colors[finalI * 4 + finalJ], AppSettings.colors[finalI * 4 + finalJ], true, false));
							}
							dialog.dismiss();
						}
					}
				});
				// The swatch shows its slot's current color. A long press opens the picker for
				// that slot and repaints this swatch.
				color_item.setBackgroundColor(AppSettings.colors[i * 4 + j]);
				currentColorItem.setOnLongClickListener(new ColorLongClickListener(context, i * 4 + j, color_item));
			}
		}

        dialog.show();
    }

    /**
     * Returns true when the rate prompt was built. After the user has rated, the prompt stays away
     * until the counter passes 70, then the counters reset. Passing force shows the prompt and
     * leaves the counters alone.
     */
    public static boolean showPromoDialog(final Context context, boolean force) {
        // When the user has rated and force is false, nothing is shown and false is returned. The
        // counters reset only after rateusLaunchCounter exceeds 70; a later call then sees rated
        // false, counter 0 and delta 0, passes the >= test and shows the prompt.
        if (AppSettings.rateusSuccessfulClick && !force) {
            if (AppSettings.rateusLaunchCounter > 70) {
                AppSettings.rateusLaunchCounter = 0;
                AppSettings.rateusLaunchDelta = 0;
                AppSettings.rateusSuccessfulClick = false;
            }
        } else if (AppSettings.rateusLaunchCounter >= AppSettings.rateusLaunchDelta || force) {
            // store the shown state
            AppSettings.lastShowRateusDate = System.currentTimeMillis();

            // One Random draws both the wait before the next prompt and which of the three texts
            // to show.
            Random random = new Random();
            //			show promo to user
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            int extraDelay = random.nextInt(10);
            // 0, 1 or 2, one for each case below, so promoDescription is always replaced.
            int variant = random.nextInt(3);
            String promoDescription = "";
            // choose one of variants
            switch (variant) {
                case 0:
                    promoDescription = (context.getResources().getString(R.string.app_html_promotext1));
                    break;
                case 1:
                    promoDescription = (context.getResources().getString(R.string.app_html_promotext2));
                    break;
                case 2:
                    promoDescription = (context.getResources().getString(R.string.app_html_promotext3));
                    break;
            }
            // A forced prompt leaves the counter and the delta alone, so it doesn't shift the
            // regular schedule.
            if (!force) {
                // reset the counter
                AppSettings.rateusLaunchCounter = 0;
                // nextInt(10) gives 0 to 9, so the next regular prompt waits 14 to 23 counter
                // steps; a draw of 5 sets the delta to 19.
                AppSettings.rateusLaunchDelta = extraDelay+14;
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.alerts_promo, null);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setTitle(context.getResources().getString(R.string.app_item_rateus));
            builder.setInverseBackgroundForced(true);

            // The text is HTML, and LinkMovementMethod below makes its links tappable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) view.findViewById(R.id.promo_text)).setText(Html.fromHtml(promoDescription, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) view.findViewById(R.id.promo_text)).setText(Html.fromHtml(promoDescription));
            }
            ((TextView) view.findViewById(R.id.promo_text)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) view.findViewById(R.id.promo_text)).setLinksClickable(true);

            builder.setPositiveButton(R.string.app_item_rateus,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Rating sets rateusSuccessfulClick, which stops regular prompts until
                            // the counter passes 70, and opens the app's store page.
                            AppSettings.rateusSuccessfulClick = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.raldanex.apps.holybible"));
                            context.startActivity(intent);
                        }
                    });

            builder.setNegativeButton(R.string.app_item_later,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // do nothing
                        }
                    });

            final AlertDialog dialog = builder.create();
            ((LinearLayout) view.findViewById(R.id.ll_clickable)).setOnClickListener(new View.OnClickListener() {
                // Tapping the clickable area does the same as the rate button and also closes the
                // dialog, which a custom view doesn't do on its own.
                public void onClick(View v) {
                    AppSettings.rateusSuccessfulClick = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.raldanex.apps.holybible"));
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            });
            if (main.isResumed) {
                dialog.show();
            }
            // true once the prompt is built and the counters updated, even if it isn't shown
            // because the screen isn't resumed.
            return true;
        }
        // Reached when a prompt isn't due yet, or when the user has rated and force is false.
        return false;
    }

    public static void showHomeMenu(Context context) {
        // Breadcrumbs are loaded into main.breadcrumbs so the shared click listener reads the same
        // rows shown.
        main.breadcrumbs = main.database.getBreadcrumbs(context.getResources().getString(R.string.app_item_home), AppSettings.recUid, main.currentMode);

        // Kept in the shared main.dialog field, so each call replaces the reference to the
        // previous menu.
        main.dialog = new Dialog(context);
        main.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        main.dialog.setContentView(R.layout.menu_list);
        ListView menuList = (ListView) main.dialog.findViewById(R.id.menuView);
        menuList.setAdapter(new MenuSpinnerAdapter(context, main.breadcrumbs));
        menuList.setOnItemClickListener(HomeMenuListener.breadcrumbClick);
        // With no open record (recUid 0 or less), the list opens at its top.
        if (AppSettings.recUid > 0) {
            menuList.setSelection((int) main.database.getTitle(AppSettings.recUid).orderId + 2);
        }

        main.dialog.show();
    }

    public static void showStatsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(main.appContext);
        LayoutInflater inflater = LayoutInflater.from(main.appContext);
        final View view = inflater.inflate(R.layout.alerts_stat, null);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(main.appContext.getResources().getString(R.string.app_statistics));
        builder.setInverseBackgroundForced(true);

        // The counts are read once when the dialog opens and reused on every slider move;
        // main.currentBible must be set.
        final int rowCount = main.database.countTexts();
        final long firstReadTime = main.bookmarkStore.getEarliestReadTime(main.currentBible.bibleId);
        final long row_read_count = main.bookmarkStore.getReadRootCount(main.currentBible.bibleId);


        final SeekBar bar = (SeekBar) view.findViewById(R.id.stat_seekbar);
        // Progress is one less than the day count: a 100-day target is progress 99.
        bar.setProgress(AppSettings.targetDays - 1);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The preview updates live; AppSettings.targetDays changes only on Save.
                updateReadRate(view, progress + 1, rowCount, firstReadTime, row_read_count);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });
        // Fills the view once with the saved target before any slider move.
        updateReadRate(view, AppSettings.targetDays, rowCount, firstReadTime, row_read_count);
        builder.setPositiveButton(R.string.app_item_save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Save turns progress back into a day count.
                        AppSettings.targetDays = bar.getProgress() + 1;
                    }
                });

        builder.setNegativeButton(R.string.app_item_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });

        final AlertDialog dialog = builder.create();

        if (main.isResumed) {
            dialog.show();
        }
    }

    public static void showUpdateDialog() {

        // The show date is saved even when the dialog ends up not being displayed.
        AppSettings.lastShowUpdateDate = System.currentTimeMillis();

        AlertDialog.Builder builder = new AlertDialog.Builder(main.appContext);
        LayoutInflater inflater = LayoutInflater.from(main.appContext);
        final View view = inflater.inflate(R.layout.alerts_update, null);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setTitle(main.appContext.getResources().getString(R.string.app_update_title));
        builder.setInverseBackgroundForced(true);
        // load confirm dialog items
        final CheckBox updateBox = (CheckBox) view.findViewById(R.id.checkBox);
        builder.setPositiveButton(R.string.app_item_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both buttons store the opt-out when the box is ticked; only OK opens the
                        // store page.
                        if (updateBox.isChecked()) {
                            AppSettings.dontShowUpdate = true;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.raldanex.apps.holybible"));
                        main.appContext.startActivity(intent);
                    }
                });

        builder.setNegativeButton(R.string.app_item_later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (updateBox.isChecked()) {
                            AppSettings.dontShowUpdate = true;
                        }
                    }
                });

        final AlertDialog dialog = builder.create();
        if (main.isResumed) {
            dialog.show();
        }
    }

    public static boolean showBookmarkList(Context context) {
        long latestBookmarkId = main.bookmarkStore.getLatestBookmarkId(main.currentBible.bibleId);
        // getLatestBookmarkId returns -1 when the current bible has no bookmarks; then nothing is
        // shown and false is returned.
        if (latestBookmarkId != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.alerts_bookmarklist, null);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setTitle(context.getResources().getString(R.string.app_quick_bookmark));
            builder.setInverseBackgroundForced(true);
            // show all bookmarks
            ListView bookmarkList = (ListView) view.findViewById(R.id.bookmarkList);
            // The adapter reads a cursor over the current bible's bookmarks, and each row id is
            // the bookmark id that the click handler looks up.
            SimpleCursorAdapter bookmarkAdapter = new BookmarkCursorAdapter(main.bookmarkStore.getBookmarkCursor(main.currentBible.bibleId));
            bookmarkList.setAdapter(bookmarkAdapter);
            bookmarkAdapter.notifyDataSetChanged();
            final AlertDialog dialog = builder.create();
            // The list's cursor is closed with the dialog; changeCursor closes the one it replaces.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    bookmarkAdapter.changeCursor(null);
                }
            });

            // navigation by click on bookmark
            bookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int item, long id) {
                    // The row id gives the bookmark, and from it the record and the verse number.
                    long recId = main.bookmarkStore.getBookmark(id).recId;
                    long verse = main.bookmarkStore.getBookmark(id).verseNum;
                    // show all verses of selected bookmark
                    boolean stay = AppSettings.recUid == recId;
                    AppSettings.lastVerseIndex = -1;
                    // lastVerseIndex is cleared, then the record's depth chooses the path: depth 3
                    // goes through the pager, and any other depth shows the record's child titles.
                    main.currentMode = main.database.getDepth(recId);
                    AppSettings.recUid = recId;
                    if (main.currentMode == 3) {
//                        if it was current chapter opened redisplay contents in scrollview
                        if (!stay) {
                            // For another chapter, the verse is saved in lastVerseIndex, and the
                            // pager moves with animation to the page whose id equals recId.
                            AppSettings.lastVerseIndex = (int) verse;
                            for (int i = 0; i < main.pageIds.length; i++) {
                                if (main.pageIds[i] == AppSettings.recUid) {
                                    main.pager.setCurrentItem(i, true);
                                    break;
                                }
                            }
                        } else if (AppSettings.recUid == recId) {
                            // For the chapter already open, its ScrollView jumps to the top of the
                            // verse row at verse + 50000; each missing view skips the scroll.
                            View currentView = main.pageAdapter.getPageView((int) recId);
                            if (currentView != null) {
                                ScrollView scrollView = (ScrollView) currentView.findViewById(R.id.sv);
                                if (scrollView != null) {
                                    LinearLayout verseNode = (LinearLayout) scrollView.findViewById((int) verse + 50000);
                                    if (verseNode != null) {
                                        int topY = verseNode.getTop();
                                        scrollView.setScrollY(topY);
                                    }
                                }
                            }
                        }
                        main.updateViewVisibility(false);
                    }
                    // otherwise show the child titles
                    else {
                        // main.headlines is replaced in the same step, so it holds the same list
                        // the adapter shows.
                        main.headlineAdapter.setItems(main.headlines = main.database.getChildTitles(AppSettings.recUid), true);
                        main.updateViewVisibility(false);
                    }
                    dialog.dismiss();
                }

            });
            dialog.show();
            return true;
        }
        else {
            return false;
        }
    }
}
