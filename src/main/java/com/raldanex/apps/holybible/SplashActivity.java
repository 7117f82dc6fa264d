package com.raldanex.apps.holybible;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Launcher: loads the settings, sets the storage paths, opens the stores and the Bible list,
 * restores the last position, then hands over to main.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Restores a widget launch's position over the saved settings, sets the storage paths, opens
     * the stores, loads the Bible list and reopens the saved page, then starts main and closes
     * itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A widget launch sets the position in main.onCreate before coming here; the values are
        // kept across the load, which would overwrite them.
        String curDbName = AppSettings.curDbName;
        long recUid = AppSettings.recUid;
        int lastVerseIndex = AppSettings.lastVerseIndex;
        AppSettings.load(this);
        // Null means nothing set a position before this launch, so the loaded values stand.
        if (curDbName != null) {
            AppSettings.curDbName = curDbName;
            AppSettings.recUid = recUid;
            AppSettings.lastVerseIndex = lastVerseIndex;
        }

        // Without external storage userDataPath is "" and the backup folder stays "backups",
        // which DrawerMenu takes as "not available".
        AppConstants.userDataPath = DatabasePaths.getExternalPath(this);
        AppConstants.backupPath = AppConstants.userDataPath + "backups";
        if (!AppConstants.userDataPath.equals("")) {
            new File(AppConstants.backupPath).mkdirs();
        }
        AppConstants.shareImagePath = getCacheDir() + "/share";

        main.database = new BibleDatabase();
        main.bookmarkStore = new Database();
        main.bookmarkStore.initialize(this);
        main.imageDatabase = new ImageDatabase();
        main.imageDatabase.prepareDatabase(this);

        BibleListDatabase bibleListDatabase = new BibleListDatabase();
        bibleListDatabase.prepareDatabase(this);
        main.bibleList = bibleListDatabase.loadBooks();
        main.bibleItems = StorageLocator.sortTranslations(main.bibleList);

        // Runs after the Bible list is loaded; version-one rows whose Bible is not in that list
        // are left out.
        LegacyMigration.migrateFromLegacy(null, true, true);

        // getChildTitles reads bookmarkStore and currentBible, so both are set before it runs.
        main.currentBible = BibleListDatabase.findBook(main.bibleItems, AppSettings.curDbName);
        // With no file name, or a database that is not found or corrupted, the app starts on the
        // translation list (mode -1) with no saved record.
        if (main.currentBible.fileName != null && main.database.locateDatabase(main.currentBible.fileName, main.currentBible.rowCount) != BibleDatabase.LookupResult.NOT_FOUND_OR_CORRUPTED) {
            main.pageIds = main.database.getDescendantIds(main.currentBible.rootId);
            main.currentMode = main.database.getDepth(AppSettings.recUid);
            main.headlines = main.database.getChildTitles(AppSettings.recUid);
        } else {
            main.currentBible = null;
            main.currentMode = -1;
            AppSettings.recUid = -1;
        }

        // main.onResume builds the background, colors and pager when needsRestore is set.
        main.needsRestore = true;
        main.isInitialized = true;
        startActivity(new Intent(this, main.class));
        // Finishing removes this screen from the back stack, so back from main does not return
        // here.
        finish();
    }
}
