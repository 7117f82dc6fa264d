/*
 * Keeps the app's settings in public static fields that the rest of the app reads and writes
 * directly, and moves them to and from Android SharedPreferences. load() must run first: when the
 * older preferences file shows a launch count above zero it copies the fields that file holds,
 * then clears it, reads everything else from the current file, resets an unknown background theme
 * to defaults, and pulls firstLaunch back to the package install time when that is earlier. load()
 * leaves the shared prefs handle on the current file, and save() writes every persisted field back
 * to it in one synchronous commit.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

/**
 * Every field is static, so all callers share one set of values; until load() runs they hold Java
 * defaults (null, 0, false).
 */
public class AppSettings {
	public static String fontFace;
	public static Boolean fontBold;
	public static int fontSize;
	public static String background;
	public static float backgroundBrightness;
	public static float fontBrightness;
	public static float backgroundContrast;
	public static float backgroundHue;
	public static int backgroundSaturation;
	public static float lineSpacing;
	public static float verseInterval;
	public static boolean hideActionBar;
	public static boolean keepScreenOn;
	
	public static long sortType;
	public static long sortByNameType;
	public static long sortByDateType;
	public static long verseNumStyle;
	public static boolean doNotShowDeleteFromGroups;
	
	public static long rateusLaunchCounter;
	public static long rateusLaunchDelta;
	/**
	 * Milliseconds since the epoch, taken from System.currentTimeMillis() or the package install
	 * time, whichever load() finds earlier.
	 */
	public static long firstLaunch;
	public static long lastBackup;
	
	/**
	 * Fallback for each colors slot when its prefsColor_N key is absent; entry N here pairs with
	 * colors[N].
	 */
	public static int[] defaultColors = { Color.parseColor("#ffffff"), Color.parseColor("#9d1f00"),
			Color.parseColor("#056700"), Color.parseColor("#09619a"),
			Color.parseColor("#f8de06"),
			Color.parseColor("#f689c9"),
			Color.parseColor("#77de77"),
			Color.parseColor("#19dbe5")};
	/**
	 * load() fills and save() writes slots 0 to 7 by fixed index under prefsColor_0 to
	 * prefsColor_7, so the length must stay 8.
	 */
	public static int[] colors = new int[8];
	
	public static boolean dontShowDeleteAlert;
	public static boolean dontShowBuyAlert;
		
	public static boolean imagesShow;
	public static long prevInterstitialShowed;
	public static long prevInterstitialLoaded;

	public static boolean lockClick;
	public static int targetDays;
	
	public static boolean searchOptionsCurrentSelected;
	public static boolean searchOptionsOldTestamentSelected;
	public static boolean searchOptionsNewTestamentSelected;
	
	public static boolean rateusSuccessfulClick;
	public static boolean crossSuccessfulClick;
	public static long lastSuccessfulDownloadDate;
	public static long lastShowUpdateDate;
	public static long lastShowCrossDate;
	public static long lastShowDeveloperDate;
	public static long lastShowRateusDate;
	public static long lastShowBuyDate;
	
	public static int curVersion;	
	public static int showUpdateEvery;
	public static int showUpdateAfterDays;
	public static int showBuyEvery;
	public static int showBuyAfterDays;
	public static int downloadEvery;
	public static int showCrossAfterDays;
	public static int showCrossEveryStandard;
	public static int showCrossEveryIfSuccessful;
	
	public static boolean dontShowCross;
	public static boolean dontShowUpdate;
	
	public static int lastShowedCrossId;
	public static int lastShowedSaleId;
	public static int lastShowedAlertId;
	public static long launchCounterForever;
	
	public static boolean lastPurchaseState;
	
	public static boolean showSearchOptions;
	public static int sortTypeSearch;
	
	public static int showMessageLockCounter;
	
	public static String curDbName;
	public static long recUid;
	/**
	 * -1 when no position is stored; a value migrated from the old file is shifted down by one in
	 * load().
	 */
	public static int lastVerseIndex;
	public static int animation;
	
	public static boolean rewardedFont;
	public static boolean rewardedBackground;
	public static boolean rewardedSearch;
	public static long rewardedBannerLastShowed;
	
	/**
	 * Null until load() runs, and save() returns without writing while it is null; once load()
	 * finishes it refers to the PearBiblePrefs_v2 file.
	 */
	private static SharedPreferences prefs;

	/**
	 * Returns the first index whose entry equals target ignoring case, or -1 when nothing matches or
	 * arr is empty. Every entry must be non-null, and a null target never matches.
	 */
	public static int findIndex(final String arr[], final String target) {
		for (int index = 0; index < arr.length; index++) {
			if (arr[index].equalsIgnoreCase(target)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Fields that the old file holds take its values after a migration. Any exception while
	 * reading them is swallowed and leaves migratedFromV1 false, and those fields are then read
	 * again from the current file.
	 */
	public static void load(Context context) {

		boolean migratedFromV1 = false;

		// migration from the old prefs
		prefs = context.getSharedPreferences("PearBiblePrefs", Context.MODE_PRIVATE);
		// A launch count above zero is the only test for real data in the old file; a missing or
		// never-written file reads as 0 and skips migration.
		if (prefs != null && prefs.getLong("prefsLaunchCounterForever", 0) > 0) {
			Log.e("102500", "load old prefs");
			try {
				curDbName = prefs.getString("prefsCurDBName", "");
				recUid = prefs.getLong("prefsRecUID", -1);
				lastVerseIndex= prefs.getInt("prefsScrollID",  -1);
				// The old file stored a position one higher than lastVerseIndex uses: a stored 12
				// becomes 11, a stored 0 becomes -1, and -1 stays -1.
				if (lastVerseIndex >= 0) { lastVerseIndex--;}
				
				launchCounterForever = prefs.getLong("prefsLaunchCounterForever", 0);
				rateusLaunchCounter = prefs.getLong("prefsLaunchCounter", 0);
				rateusLaunchDelta = prefs.getLong("prefsLaunchDelta", 4);
				
				fontFace = prefs.getString("prefsFontFace", "Libertine");
				// The old file kept the font size as a long and the current one as an int, hence
				// the cast here and getInt below.
				fontSize = (int) prefs.getLong("prefsFontSize", 24);
				fontBold = prefs.getBoolean("prefsFontBold", false);		
				
				dontShowBuyAlert = prefs.getBoolean("prefsDontShowBuyAlert", false);
				
				imagesShow = prefs.getBoolean("prefsImagesShow", false);	
				lockClick = prefs.getBoolean("prefsLockClick", false);
				
				prevInterstitialShowed = prefs.getLong("prefsPrevIntersitialShowed", 0);
				prevInterstitialLoaded = prefs.getLong("prefsPrevIntersitialLoaded", 0);
				
				// Each slot falls back to the matching defaultColors entry, so colors[3] with no
				// stored key gets defaultColors[3].
				colors[0] = prefs.getInt("prefsColor_0", defaultColors[0]);
				colors[1] = prefs.getInt("prefsColor_1", defaultColors[1]);
				colors[2] = prefs.getInt("prefsColor_2", defaultColors[2]);
				colors[3] = prefs.getInt("prefsColor_3", defaultColors[3]);
				colors[4] = prefs.getInt("prefsColor_4", defaultColors[4]);
				colors[5] = prefs.getInt("prefsColor_5", defaultColors[5]);
				colors[6] = prefs.getInt("prefsColor_6", defaultColors[6]);
				colors[7] = prefs.getInt("prefsColor_7", defaultColors[7]);
				
				// The old key prefsFullScreen defaults to false, while the current key prefsAbHide
				// defaults to true, so a migrated install and a fresh one can start differently.
				hideActionBar = prefs.getBoolean("prefsFullScreen", false);
				keepScreenOn = prefs.getBoolean("prefsKeepScreenOn", false);
						
				migratedFromV1 = true;
			} catch(Exception e) {}
			// clear the old prefs
			context.getSharedPreferences("PearBiblePrefs", Context.MODE_PRIVATE).edit().clear().commit();
		}

		// The old file is cleared even when reading it failed, so migration runs at most once; the
		// migrated values reach this file only when save() runs.
		prefs = context.getSharedPreferences("PearBiblePrefs_v2", Context.MODE_PRIVATE);
		
		// With no stored value the current time is used, and it becomes fixed only once save()
		// writes it; the install-time check below can still move it earlier.
		firstLaunch = prefs.getLong("prefsFirstLaunch", System.currentTimeMillis());
		lastBackup = prefs.getLong("prefsLastBackup", 0);
		
		animation = prefs.getInt("prefsAnimation", 0);		
		doNotShowDeleteFromGroups = prefs.getBoolean("prefsDoNotShowDeleteFromGroups", false);
	
		// Skipped after a successful migration so the values just read from the old file are not
		// replaced by this file's defaults.
		if (!migratedFromV1) {
			curDbName = prefs.getString("prefsCurDBName", "");
			recUid = prefs.getLong("prefsRecUID", -1);
			// Read under prefsLastVerseIndex, not the old prefsScrollID, and used without the
			// shift applied during migration.
			lastVerseIndex= prefs.getInt("prefsLastVerseIndex", -1);		
			
			launchCounterForever = prefs.getLong("prefsLaunchCounterForever", 0);
			rateusLaunchCounter = prefs.getLong("prefsRateusLaunchCounter", 0);
			rateusLaunchDelta = prefs.getLong("prefsRateusLaunchDelta", 4);
			
			fontFace = prefs.getString("prefsFontFace", "Libertine");
			fontSize = prefs.getInt("prefsFontSize", 24);
			fontBold = prefs.getBoolean("prefsFontBold", false);	
			
			dontShowBuyAlert = prefs.getBoolean("prefsDontShowBuyAlert", false);
			
			imagesShow = prefs.getBoolean("prefsImagesShow", false);	
			lockClick = prefs.getBoolean("prefsLockClick", false);	
			
			prevInterstitialShowed = prefs.getLong("prefsPrevIntersitialShowed", 0);
			prevInterstitialLoaded = prefs.getLong("prefsPrevIntersitialLoaded", 0);
			
			
			
			colors[0] = prefs.getInt("prefsColor_0", defaultColors[0]);
			colors[1] = prefs.getInt("prefsColor_1", defaultColors[1]);
			colors[2] = prefs.getInt("prefsColor_2", defaultColors[2]);
			colors[3] = prefs.getInt("prefsColor_3", defaultColors[3]);
			colors[4] = prefs.getInt("prefsColor_4", defaultColors[4]);
			colors[5] = prefs.getInt("prefsColor_5", defaultColors[5]);
			colors[6] = prefs.getInt("prefsColor_6", defaultColors[6]);
			colors[7] = prefs.getInt("prefsColor_7", defaultColors[7]);
			
			
			hideActionBar = prefs.getBoolean("prefsAbHide", true);
			keepScreenOn = prefs.getBoolean("prefsKeepScreenOn", false);
		}
		
		// These background, layout and sort settings exist only in the current file and are read
		// on both paths.
		background = prefs.getString("prefsBackground", "old_paper_01");
		backgroundBrightness = prefs.getFloat("prefsBackgroundBrightness", 0.0f);
		backgroundContrast = prefs.getFloat("prefsBackgroundContrast", 1.0f);
		backgroundHue = prefs.getFloat("prefsBackgroundHue", 0.0f);
		backgroundSaturation = prefs.getInt("prefsBackgroundSaturation", 0);
		fontBrightness = prefs.getFloat("prefsFontBrightness", 0.9f);
	
		lineSpacing = prefs.getFloat("prefsLineSpacing", 1.0f);		
		verseInterval = prefs.getFloat("prefsVerseInterval", 0.15f);
		
		sortType = prefs.getLong("prefsSortType", 0);
		sortByNameType = prefs.getLong("prefsSortByNameType", 0);
		sortByDateType = prefs.getLong("prefsSortByDateType", 0);
		
		verseNumStyle = prefs.getLong("prefsVerseNumStyle", 1);
		
		dontShowDeleteAlert = prefs.getBoolean("prefsDontShowDeleteAlert", false);
		
		targetDays = prefs.getInt("prefsTargetDays", 180);
		
		rateusSuccessfulClick = prefs.getBoolean("prefsRateusSucessfulClick", false);
		
		// Date fields default to -1 when absent, which keeps a never-recorded event apart from any
		// real time.
		lastSuccessfulDownloadDate = prefs.getLong("prefsLastSucessfulDownloadDate", -1);
		crossSuccessfulClick = prefs.getBoolean("prefsCrossSucessfulClick", false);
		
		lastShowUpdateDate = prefs.getLong("prefsLastShowUpdateDate", -1);
		lastShowCrossDate = prefs.getLong("prefsLastShowCrossDate", -1);
		lastShowBuyDate = prefs.getLong("prefsLastShowBuyDate", -1);
		lastShowRateusDate = prefs.getLong("prefsLastShowRateusDate", -1);
		lastShowDeveloperDate = prefs.getLong("prefsLastShowDeveloperDate", -1);
		
		// Defaults such as 1, 14, 10, 14, 1, 14, 45, 7 and 2 apply only until save() stores the
		// current values.
		curVersion = prefs.getInt("prefsCurVersion", 1);		
		showUpdateEvery = prefs.getInt("prefsShowUpdateEvery", 14);
		showBuyEvery = prefs.getInt("prefsShowBuyEvery", 10);
		downloadEvery = prefs.getInt("prefsDownloadEvery", 14);
		showCrossAfterDays = prefs.getInt("prefsShowCrossAfterDays", 1);
		showCrossEveryStandard = prefs.getInt("prefsShowCrossEveryStandard", 14);
		showCrossEveryIfSuccessful = prefs.getInt("prefsShowCrossEveryIfSucessful", 45);		
		showUpdateAfterDays = prefs.getInt("prefsShowUpdateAfterDays", 7);
		showBuyAfterDays = prefs.getInt("prefsShowBuyAfterDays", 2);
		
		dontShowCross = prefs.getBoolean("prefsDontShowCross", false);
		dontShowUpdate = prefs.getBoolean("prefsDontShowUpdate", false);
		
		lastShowedCrossId = prefs.getInt("prefsLastShowedCrossId", -1);
		lastShowedSaleId = prefs.getInt("prefsLastShowedSaleId", -1);
		lastShowedAlertId = prefs.getInt("prefsLastShowedAlertId", -1);
		
		// The stored background must match one of the theme values in resources, ignoring case. An
		// unknown name resets the theme and its five adjustments together, while line spacing and
		// verse interval stay as read.
		String[] backgrounds = context.getResources().getStringArray(R.array.fThemePrefsValues);
		if (findIndex(backgrounds, background) == -1) {
			background = "old_paper_01";
			backgroundBrightness = 0.0f;
			backgroundContrast = 1.0f;
			backgroundHue = 0.0f;
			backgroundSaturation = 0;
			fontBrightness = 0.9f;
		}
		
		// Starts from firstLaunch so that a failed package lookup, whose exception is swallowed,
		// leaves the stored value unchanged.
		long firstInstallTime = firstLaunch;
		try {
			firstInstallTime = context.getPackageManager().getPackageInfo(AppConstants.packageName, PackageManager.GET_PERMISSIONS).firstInstallTime;
		} catch (Exception e) {}
		
		// Only moves firstLaunch earlier: a stored 5000 with an install time of 3000 becomes 3000,
		// while an install time of 7000 leaves 5000.
		if (firstInstallTime < firstLaunch) {
			firstLaunch = firstInstallTime;
			Log.e("101500", "install time " + firstInstallTime);
		}
		
		lastPurchaseState = prefs.getBoolean("prefsLastPurchaseState", false);
		
		showSearchOptions = prefs.getBoolean("prefsShowSearchOptions", false);
		searchOptionsCurrentSelected = prefs.getBoolean("prefsSearchOptionsCurrentSelected", false);
		searchOptionsOldTestamentSelected = prefs.getBoolean("prefsSearchOptionsOldTestamentSelected", false);
		searchOptionsNewTestamentSelected = prefs.getBoolean("prefsSearchOptionsNewTestamentSelected", false);
		sortTypeSearch = prefs.getInt("prefsSortTypeSearch", 0);
		
		showMessageLockCounter = prefs.getInt("prefsShowMessageLockCounter", 0);
		
		rewardedFont = prefs.getBoolean("prefsRewardedFont", false);
		rewardedBackground = prefs.getBoolean("prefsRewardedBackground", false);
		rewardedSearch = prefs.getBoolean("prefsRewardedSearch", false);
		rewardedBannerLastShowed = prefs.getLong("prefsRewardedBannerLastShowed", -1);
	}

	/**
	 * Writes every persisted field into one editor and commits synchronously, blocking until the
	 * write finishes. It returns without writing if load() has not set prefs or the editor cannot
	 * be created.
	 */
	public void save() {
		if (prefs == null) { return; }

		SharedPreferences.Editor editor = null;
		try {
			editor = prefs.edit();
		}
		catch (Exception e) {}

		if (editor == null) {
			return;
		}

		editor.putLong("prefsFirstLaunch", firstLaunch);
		editor.putLong("prefsLastBackup", lastBackup);
		editor.putInt("prefsAnimation", animation);
		
		editor.putBoolean("prefsDoNotShowDeleteFromGroups", doNotShowDeleteFromGroups);
		
		// Written only under the current key prefsAbHide; load() reads prefsFullScreen only during
		// migration from the old file.
		editor.putBoolean("prefsAbHide", hideActionBar);
		editor.putBoolean("prefsKeepScreenOn", keepScreenOn);
		
		editor.putLong("prefsLaunchCounterForever", launchCounterForever);
		editor.putLong("prefsRateusLaunchCounter", rateusLaunchCounter);
		editor.putLong("prefsRateusLaunchDelta", rateusLaunchDelta);
		
		editor.putString("prefsCurDBName", curDbName);
		editor.putLong("prefsRecUID", recUid);
		// Saved without the migration shift, so the next load() uses the value as stored.
		editor.putInt("prefsLastVerseIndex", lastVerseIndex);
				
		editor.putInt("prefsFontSize", fontSize);
		editor.putFloat("prefsFontBrightness", fontBrightness);
		editor.putString("prefsBackground", background);
		editor.putFloat("prefsBackgroundBrightness", backgroundBrightness);
		editor.putFloat("prefsBackgroundContrast", backgroundContrast);
		editor.putFloat("prefsBackgroundHue", backgroundHue);
		editor.putInt("prefsBackgroundSaturation", backgroundSaturation);
		
		editor.putString("prefsFontFace", fontFace);
		editor.putBoolean("prefsFontBold", fontBold);		
		
		editor.putFloat("prefsVerseInterval", verseInterval);
		editor.putFloat("prefsLineSpacing", lineSpacing);
		
		editor.putLong("prefsSortType", sortType);
		editor.putLong("prefsSortByNameType", sortByNameType);
		editor.putLong("prefsSortByDateType", sortByDateType);
		
		editor.putBoolean("prefsDontShowBuyAlert", dontShowBuyAlert);
		
		editor.putLong("prefsVerseNumStyle", verseNumStyle);		
		
		editor.putBoolean("prefsImagesShow", imagesShow);
		
		// Key strings must match load() exactly as spelled, including the Intersitial and
		// Sucessful keys; any changed spelling leaves the stored value unread and load() falls
		// back to its default.
		editor.putLong("prefsPrevIntersitialShowed", prevInterstitialShowed);
		editor.putLong("prefsPrevIntersitialLoaded", prevInterstitialLoaded);
		
		// All eight slots are written, so the colors array must hold at least eight entries.
		editor.putInt("prefsColor_0", colors[0]);
		editor.putInt("prefsColor_1", colors[1]);
		editor.putInt("prefsColor_2", colors[2]);
		editor.putInt("prefsColor_3", colors[3]);
		editor.putInt("prefsColor_4", colors[4]);
		editor.putInt("prefsColor_5", colors[5]);
		editor.putInt("prefsColor_6", colors[6]);
		editor.putInt("prefsColor_7", colors[7]);
		
		editor.putBoolean("prefsLockClick", lockClick);
		editor.putBoolean("prefsDontShowDeleteAlert", dontShowDeleteAlert);
		
		editor.putInt("prefsTargetDays", targetDays);
		
		editor.putBoolean("prefsRateusSucessfulClick", rateusSuccessfulClick);
		editor.putLong("prefsLastSucessfulDownloadDate", lastSuccessfulDownloadDate);
		editor.putBoolean("prefsCrossSucessfulClick", crossSuccessfulClick);
		
		editor.putLong("prefsLastShowUpdateDate", lastShowUpdateDate);
		editor.putLong("prefsLastShowCrossDate", lastShowCrossDate);
		editor.putLong("prefsLastShowBuyDate", lastShowBuyDate);
		editor.putLong("prefsLastShowRateusDate", lastShowRateusDate);
		editor.putLong("prefsLastShowDeveloperDate", lastShowDeveloperDate);
		
		editor.putInt("prefsCurVersion", curVersion);
		editor.putInt("prefsShowBuyEvery", showBuyEvery);
		editor.putInt("prefsShowUpdateEvery", showUpdateEvery);
		editor.putInt("prefsDownloadEvery", downloadEvery);
		editor.putInt("prefsShowCrossAfterDays", showCrossAfterDays);
		editor.putInt("prefsShowCrossEveryStandard", showCrossEveryStandard);		
		editor.putInt("prefsShowCrossEveryIfSucessful", showCrossEveryIfSuccessful);
		
		editor.putInt("prefsLastShowedCrossId", lastShowedCrossId);
		editor.putInt("prefsLastShowedSaleId", lastShowedSaleId);		
		editor.putInt("prefsLastShowedAlertId", lastShowedAlertId);
		
		editor.putInt("prefsShowUpdateAfterDays", showUpdateAfterDays);
		editor.putInt("prefsShowBuyAfterDays", showBuyAfterDays);		
		
		editor.putBoolean("prefsDontShowCross", dontShowCross);
		editor.putBoolean("prefsDontShowUpdate", dontShowUpdate);
		
		editor.putBoolean("prefsLastPurchaseState", lastPurchaseState);
		
		editor.putBoolean("prefsShowSearchOptions", showSearchOptions);
		editor.putBoolean("prefsSearchOptionsCurrentSelected", searchOptionsCurrentSelected);
		editor.putBoolean("prefsSearchOptionsOldTestamentSelected", searchOptionsOldTestamentSelected);
		editor.putBoolean("prefsSearchOptionsNewTestamentSelected", searchOptionsNewTestamentSelected);
		editor.putInt("prefsSortTypeSearch", sortTypeSearch);
		
		editor.putInt("prefsShowMessageLockCounter", showMessageLockCounter);
		
		editor.putBoolean("prefsRewardedFont", rewardedFont);
		editor.putBoolean("prefsRewardedBackground", rewardedBackground);
		editor.putBoolean("prefsRewardedSearch", rewardedSearch);
		editor.putLong("prefsRewardedBannerLastShowed", rewardedBannerLastShowed);
		
		editor.commit();
	}
}
