package com.raldanex.apps.holybible;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The preferences screen: background theme and filters, text brightness and spacing, page
 * transition, verse numbering, search order, verse images and keep screen on. Everything is
 * stored when the screen is left, and main rebuilds its pages on resume.
 */
public class PrefsActivity extends AppCompatActivity {
    /**
     * Must be true before this screen opens; while it is false, onCreate sends the user to
     * SplashActivity instead.
     */
    static boolean loaded = false;

    private SeekBar brightness;
    private SeekBar contrast;
    private SeekBar hue;
    private SeekBar saturation;
    private SeekBar fontBrightness;
    private SeekBar lineSpacing;
    private SeekBar verseInterval;
    private Spinner animation;
    private Spinner verseNumStyle;
    private Spinner sortTypeSearch;
    private CheckBox imagesShow;
    private CheckBox keepScreenOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened without main (e.g. after the process was restarted): start over from the splash.
        if (!loaded) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_prefs);
        setTitle(R.string.app_item_prefs);

        final String[] names = getResources().getStringArray(R.array.fThemePrefsArray);
        final String[] values = getResources().getStringArray(R.array.fThemePrefsValues);
        final ListView list = (ListView) findViewById(R.id.prefs_background);
        // findIndex gives the position of the stored background within values, so the current
        // theme is shown as checked.
        list.setAdapter(new ThemeMenuAdapter(this, names, list, AppSettings.findIndex(values, AppSettings.background), true));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The same six themes ThemeMenuAdapter marks with the reward badge.
                if (AdManager.isAdsEnabled() && !AppSettings.rewardedBackground && values[position].matches("(linen|wool)_0[123]")) {
                    AdManager.showRewardedDialog(PrefsActivity.this, list.getAdapter(), 2);
                } else {
                    AppSettings.background = values[position];
                    // The adapter is rebuilt with the new position so the check mark moves to the
                    // chosen row.
                    list.setAdapter(new ThemeMenuAdapter(PrefsActivity.this, names, list, position, true));
                    list.setSelection(position);
                }
            }
        });

        // The ranges are those the filters and the reader apply: brightness -100..100 added on
        // the 0..255 scale, contrast 0.5..1.5, hue -180..180 degrees, saturation -100..100 (stored
        // offset by -100), text brightness 0..1, line spacing 1..2 and verse interval 0..1.
        brightness = (SeekBar) findViewById(R.id.prefs_brightness);
        // Worked numbers: brightness -20 gives progress 80, contrast 1.2 gives 70, hue 45 gives
        // 225, and a stored saturation of -30 gives 70.
        brightness.setProgress(Math.round(AppSettings.backgroundBrightness) + 100);
        contrast = (SeekBar) findViewById(R.id.prefs_contrast);
        contrast.setProgress(Math.round((AppSettings.backgroundContrast - 0.5f) * 100));
        hue = (SeekBar) findViewById(R.id.prefs_hue);
        hue.setProgress(Math.round(AppSettings.backgroundHue) + 180);
        saturation = (SeekBar) findViewById(R.id.prefs_saturation);
        saturation.setProgress(AppSettings.backgroundSaturation + 100);
        fontBrightness = (SeekBar) findViewById(R.id.prefs_font_brightness);
        fontBrightness.setProgress(Math.round(AppSettings.fontBrightness * 100));
        lineSpacing = (SeekBar) findViewById(R.id.prefs_line_spacing);
        lineSpacing.setProgress(Math.round((AppSettings.lineSpacing - 1) * 100));
        verseInterval = (SeekBar) findViewById(R.id.prefs_verse_interval);
        verseInterval.setProgress(Math.round(AppSettings.verseInterval * 100));

        // animation is the transformer index 0..8 of main.initPager, verseNumStyle 1..3 and
        // sortTypeSearch 0 (book order) or 1 (best match first).
        animation = (Spinner) findViewById(R.id.prefs_animation);
        animation.setSelection(AppSettings.animation);
        verseNumStyle = (Spinner) findViewById(R.id.prefs_verse_num_style);
        // The spinner is 0-based while verseNumStyle starts at 1.
        verseNumStyle.setSelection((int) AppSettings.verseNumStyle - 1);
        sortTypeSearch = (Spinner) findViewById(R.id.prefs_sort_search);
        sortTypeSearch.setSelection(AppSettings.sortTypeSearch);

        imagesShow = (CheckBox) findViewById(R.id.prefs_images_show);
        imagesShow.setChecked(AppSettings.imagesShow);
        keepScreenOn = (CheckBox) findViewById(R.id.prefs_keep_screen_on);
        keepScreenOn.setChecked(AppSettings.keepScreenOn);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each line here is the inverse of the matching setProgress in onCreate; e.g. brightness
        // progress 150 is stored as 50 and contrast progress 100 as 1.5.
        AppSettings.backgroundBrightness = brightness.getProgress() - 100;
        AppSettings.backgroundContrast = 0.5f + contrast.getProgress() / 100f;
        AppSettings.backgroundHue = hue.getProgress() - 180;
        AppSettings.backgroundSaturation = saturation.getProgress() - 100;
        AppSettings.fontBrightness = fontBrightness.getProgress() / 100f;
        AppSettings.lineSpacing = 1 + lineSpacing.getProgress() / 100f;
        AppSettings.verseInterval = verseInterval.getProgress() / 100f;
        // The spinner entries must stay in the same order as the transformers of main.initPager,
        // because only the index is stored.
        AppSettings.animation = animation.getSelectedItemPosition();
        AppSettings.verseNumStyle = verseNumStyle.getSelectedItemPosition() + 1;
        AppSettings.sortTypeSearch = sortTypeSearch.getSelectedItemPosition();
        AppSettings.imagesShow = imagesShow.isChecked();
        AppSettings.keepScreenOn = keepScreenOn.isChecked();
        // The values are saved here rather than on a button, so leaving the screen by any route
        // keeps them.
        main.appState.save();
        // main.onResume rebuilds the background, colors and pager from the new values.
        main.needsRestore = true;
    }
}
