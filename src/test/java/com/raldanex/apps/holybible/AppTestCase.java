package com.raldanex.apps.holybible;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Each test starts as a fresh install: the app's fixed database folder is emptied and the static
 * state that survives between tests in one Robolectric sandbox is put back as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshInstall() {
        // The parent of databasePath is the app's fixed database folder; emptying it removes every
        // copied Bible and store.
        delete(new File(AppConstants.databasePath).getParentFile());
        // A null curDbName lets SplashActivity treat the launch as one without a carried position.
        AppSettings.curDbName = null;
        main.isInitialized = false;
        main.isLoading = false;
        main.cancelLoading = false;
        TabsActivity.isInitialized = false;
        AboutActivity.loaded = false;
    }

    /**
     * Depth-first: children are removed before their folder; listFiles is null for a plain or
     * missing file.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
