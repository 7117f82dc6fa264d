/*
 * Robolectric tests that drive AppSettings.load and save through the app's SharedPreferences
 * files. The values under test are static fields, so each test writes the preference files first,
 * then calls load and reads the statics. Three cases are covered: defaults with a save/load round
 * trip, one-time carry-over from PearBiblePrefs into PearBiblePrefs_v2, and the fallback for a
 * background that no longer exists.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void freshInstallGetsDefaultsAndSaveRoundTrips() {
        AppSettings.load(context);
        assertEquals("", AppSettings.curDbName);
        assertEquals(-1, AppSettings.recUid);
        assertEquals("Libertine", AppSettings.fontFace);
        assertEquals(24, AppSettings.fontSize);
        assertEquals("old_paper_01", AppSettings.background);
        assertEquals(180, AppSettings.targetDays);
        assertEquals(AppSettings.defaultColors[7], AppSettings.colors[7]);

        AppSettings.fontSize = 30;
        AppSettings.colors[7] = 0xFF123456;
        AppSettings.recUid = 42;
        // save is an instance method but writes the static fields. The round trip covers an int,
        // one array element and a long.
        new AppSettings().save();
        AppSettings.load(context);
        assertEquals(30, AppSettings.fontSize);
        assertEquals(0xFF123456, AppSettings.colors[7]);
        assertEquals(42, AppSettings.recUid);
    }

    @Test
    public void oldPrefsAreCarriedOverOnce() {
        // The old file stores prefsScrollID 5 while lastVerseIndex is expected as 4, so the
        // carry-over maps the value one lower. The font size is stored as a long but read into
        // fontSize.
        prefs("PearBiblePrefs").edit().putLong("prefsLaunchCounterForever", 7).putString("prefsCurDBName", "old.db")
                .putInt("prefsScrollID", 5).putLong("prefsFontSize", 31).commit();
        prefs("PearBiblePrefs_v2").edit().putString("prefsCurDBName", "new.db").commit();

        AppSettings.load(context);
        assertEquals("old.db", AppSettings.curDbName);
        assertEquals(4, AppSettings.lastVerseIndex);
        assertEquals(31, AppSettings.fontSize);
        assertEquals(7, AppSettings.launchCounterForever);
        assertFalse(prefs("PearBiblePrefs").contains("prefsLaunchCounterForever"));

        // The first load took old.db even though the v2 file held new.db. Once
        // prefsLaunchCounterForever is gone from the old file, the next load reads only v2, whose
        // value was left untouched.
        AppSettings.load(context);
        assertEquals("new.db", AppSettings.curDbName);
    }

    @Test
    public void unknownBackgroundFallsBackWithItsAdjustments() {
        // With an unknown theme, load falls back to old_paper_01 and resets contrast to 1.0 and
        // text brightness to 0.9. With the known canvas_01, the stored contrast of 3 is kept.
        prefs("PearBiblePrefs_v2").edit().putString("prefsBackground", "gone_theme")
                .putFloat("prefsBackgroundContrast", 3f).putFloat("prefsFontBrightness", 0.2f).commit();
        AppSettings.load(context);
        assertEquals("old_paper_01", AppSettings.background);
        assertEquals(1.0f, AppSettings.backgroundContrast, 0f);
        assertEquals(0.9f, AppSettings.fontBrightness, 0f);

        prefs("PearBiblePrefs_v2").edit().putString("prefsBackground", "canvas_01").commit();
        AppSettings.load(context);
        assertEquals("canvas_01", AppSettings.background);
        assertEquals(3f, AppSettings.backgroundContrast, 0f);
        // findIndex matches case-insensitively, so "CANVAS_01" finds the lower-case entry.
        assertTrue(AppSettings.findIndex(context.getResources().getStringArray(R.array.fThemePrefsValues), "CANVAS_01") >= 0);
    }
}
