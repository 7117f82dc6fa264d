/*
 * Runs the app the way a launcher start does. Starting from the launch intent, it builds each
 * activity, idles the main looper so posted work runs, and follows the intent that activity
 * started. It stops after four hops, at an intent with no component, or when nothing more is
 * started, and returns the last activity built. start then prints the visible rows of the
 * translation list and renders the whole window to a PNG.
 */
package com.raldanex.apps.holybible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, as a user starts it from the launcher, then
 * prints the translation list and writes target/start.png. Not part of the normal test run:
 * mvn -B test -Dtest=AppStart [-Dserver=http://127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Does the host's part: a device whose storage is mounted and has room, the manifest's
     * providers, the launcher intent, the hand-over to the next activity.
     */
    public static Activity launch() throws Exception {
        // Defaults to mounted external storage. Passing false takes the path SplashActivity
        // handles when there is no external storage.
        return launch(true);
    }

    public static Activity launch(boolean externalStorage) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(externalStorage ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
        // Reports 1,048,576 blocks for "/", half of them free and available, so a free-space check
        // sees room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        String server = System.getProperty("server");
        if (server != null) {
            // Without -Dserver, AppConstants.configUrl keeps its built-in value.
            AppConstants.configUrl = server + "/holy_cross.txt";
        }
        // Each provider the manifest declares is built and created with its own ProviderInfo, so
        // its authority answers queries as on a device.
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        for (int hops = 0; intent != null && hops < 4; hops++) {
            // setup runs the activity through create, start, resume and making it visible, as on a
            // real launch.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent without a component, such as an implicit view or share, is not followed.
            // The activity that sent it is returned.
            if (intent != null && intent.getComponent() == null) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        // getChildCount counts only rows that have been laid out, so only the entries on screen
        // are printed.
        ListView list = activity.findViewById(R.id.bibleView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.label);
            System.out.println("  " + label.getText());
        }
        View root = activity.getWindow().getDecorView();
        // The decor view has a size only because setup laid it out; the bitmap matches that size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under mvn is the module root.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/start.png");
    }
}
