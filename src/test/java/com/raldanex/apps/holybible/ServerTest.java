/*
 * Tests that run the app against a local DownloadServer, started fresh for each test. startServer
 * saves the static URLs and billing promo fields that an applied config overwrites. It also resets
 * main's parsed config objects, routes every AsyncTask through a counting executor and points
 * configUrl at the server. stopServer drops Picasso's cached pictures for that server and restores
 * everything. settle waits until the counter and the main looper are both quiet. Setting held
 * queues new tasks, so a test can answer a prompt before a transfer runs. The tests cover the
 * config fetch, the choice of startup dialog, cross-promo and page images, a Bible download and
 * its cancelling, and refused or cut connections.
 */
package com.raldanex.apps.holybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import server.DownloadServer;

/** The jobs that use the download server (config, startup dialogs, cross promo, Bible download, page image). */
public class ServerTest extends AppTestCase {

    /**
     * Copies of static values that an applied config overwrites. stopServer writes them back so
     * the next test sees the same starting values.
     */
    private DownloadServer server;
    private String configUrl, baseUrl, imageBaseUrl;
    private float saleFull, saleYear, saleMonth;
    private int saleLevel;
    private boolean saleDismissed, saleNotify;
    private long saleStart, saleEnd;
    /** AsyncTasks started and not yet finished; while held is set, new ones wait there instead. */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * When null, each new AsyncTask starts at once. When it is a list, tasks are collected there
     * until the test runs them itself through start.
     */
    private List<Runnable> held;

    @Before
    public void startServer() throws Exception {
        configUrl = AppConstants.configUrl;
        baseUrl = AppConstants.baseUrl;
        imageBaseUrl = AppConstants.imageBaseUrl;
        saleFull = BillingManager.discountFullPrice;
        saleYear = BillingManager.discountYearPrice;
        saleMonth = BillingManager.discountMonthPrice;
        saleLevel = BillingManager.discountLevel;
        saleDismissed = BillingManager.promoDismissed;
        saleNotify = BillingManager.billingReady;
        saleStart = BillingManager.promoStartTime;
        saleEnd = BillingManager.promoEndTime;
        // A fresh process has no parsed config and no download running.
        main.developerAlert = new SettingsData();
        main.crossPromo = new PreferenceData();
        // AsyncTasks run on their own threads as before, but counted, so that a test can wait for them all.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (held != null) {
                held.add(task);
            } else {
                start(task);
            }
        });
        server = DownloadServer.start(0);
        // Only the config address is set here. The bibles and images addresses come from the
        // config the server returns, as firstStartFetchesSavesAndAppliesTheConfig checks.
        AppConstants.configUrl = server.url() + "/holy_cross.txt";
    }

    @After
    public void stopServer() {
        // Picasso is one per process and caches by address; each test's server has its own port, and its pictures are dropped here.
        for (String file : new String[] {"icon.png", "s1.png", "s2.png", "s3.png", "alert.png", "images/1.jpg"}) {
            Picasso.get().invalidate(server.url() + "/" + file);
        }
        server.stop();
        AppConstants.configUrl = configUrl;
        AppConstants.baseUrl = baseUrl;
        AppConstants.imageBaseUrl = imageBaseUrl;
        BillingManager.discountFullPrice = saleFull;
        BillingManager.discountYearPrice = saleYear;
        BillingManager.discountMonthPrice = saleMonth;
        BillingManager.discountLevel = saleLevel;
        BillingManager.promoDismissed = saleDismissed;
        BillingManager.billingReady = saleNotify;
        BillingManager.promoStartTime = saleStart;
        BillingManager.promoEndTime = saleEnd;
        main.developerAlert = new SettingsData();
        main.crossPromo = new PreferenceData();
        // Restores the default executor, so other test classes do not run through this counter or
        // a stale held list.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void firstStartFetchesSavesAndAppliesTheConfig() throws Exception {
        AppStart.launch();
        settle();

        File check = new File(AppConstants.databasePath, "check.txt");
        // The fetched config is stored as check.txt. Its check_every of -1 shows up as
        // downloadEvery -1 below.
        assertTrue(new String(Files.readAllBytes(check.toPath()), "UTF-8").startsWith("<main><check_every>-1"));
        assertTrue(AppSettings.lastSuccessfulDownloadDate > 0);
        assertEquals(-1, AppSettings.downloadEvery);
        // The config served here has HOST replaced by the server's own address, so both derived
        // URLs point back at the test server.
        assertEquals(server.url() + "/bibles/", AppConstants.baseUrl);
        assertEquals(server.url() + "/images/", AppConstants.imageBaseUrl);
        assertEquals(2.99f, BillingManager.discountFullPrice, 0.001f);
        assertEquals(1, BillingManager.discountLevel);
        assertTrue(BillingManager.promoEndTime > System.currentTimeMillis());
        assertEquals("Notice", main.developerAlert.alertCaption);
        assertEquals(1, main.developerAlert.alertId);
        assertEquals(server.url() + "/alert.png", main.developerAlert.alertImageLink);
        assertEquals("Other App", main.crossPromo.app);
        assertEquals(server.url() + "/icon.png", main.crossPromo.iconUrl);
    }

    @Test
    public void firstStartShowsTheDeveloperAlert() throws Exception {
        AlertDialog alert = (AlertDialog) startupDialog();

        assertTrue(alert.isShowing());
        assertEquals("Notice", shadowOf(alert).getTitle().toString());
        assertEquals("Test message", ((TextView) alert.findViewById(R.id.text)).getText().toString());
        // Recording the shown alert's id is what makes the next start skip the alert, as the first
        // case in startupDialogFollowsItsRules shows.
        assertEquals(1, AppSettings.lastShowedAlertId);
    }

    @Test
    public void startupDialogFollowsItsRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The alert was shown before: the cross promo comes next.
        prefs().putInt("prefsLastShowedAlertId", 1).commit();
        assertEquals("Other App", shadowOf((AlertDialog) startupDialog()).getTitle().toString());

        // Cross promo turned off and the launch counter past its delta: rate-us.
        prefs().putInt("prefsLastShowedAlertId", 1).putBoolean("prefsDontShowCross", true)
                .putLong("prefsRateusLaunchCounter", 10).commit();
        assertEquals(context.getString(R.string.app_item_rateus), shadowOf((AlertDialog) startupDialog()).getTitle().toString());

        // Any dialog shown less than a day ago: none at all, not even the new alert.
        prefs().putLong("prefsLastShowDeveloperDate", System.currentTimeMillis() - 3600000L).commit();
        assertNull(startupDialog());
    }

    @Test
    public void crossPromoLoadsItsImagesFromTheServer() throws Exception {
        prefs().putInt("prefsLastShowedAlertId", 1).commit();
        Dialog cross = startupDialog();

        assertEquals("Other App", ((TextView) cross.findViewById(R.id.app)).getText().toString());
        assertSize(48, 48, awaitBitmap(cross.findViewById(R.id.icon)));
        assertSize(90, 160, awaitBitmap(cross.findViewById(R.id.screen1)));
        assertSize(90, 160, awaitBitmap(cross.findViewById(R.id.screen2)));
        assertSize(90, 160, awaitBitmap(cross.findViewById(R.id.screen3)));
    }

    @Test
    public void tapOnAnUnpackagedTranslationDownloadsItWithProgressAndOpensIt() throws Exception {
        Activity activity = AppStart.launch();
        settle();
        ListView list = activity.findViewById(R.id.bibleView);
        int pos = position("Second Sample Bible");
        List<Integer> progress = new ArrayList<>();
        // Each adapter change during the download rebuilds the row at pos and records the bar's
        // value while the bar is visible. This gives the sequence of progress values that were
        // shown.
        main.bibleListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                ProgressBar bar = main.bibleListAdapter.getView(pos, null, list).findViewById(R.id.progressBar);
                if (bar.getVisibility() == View.VISIBLE) {
                    progress.add(bar.getProgress());
                }
            }
        });

        tap(list, pos);
        settle();

        // The first recorded value is 0 and the last is 100, so the bar ran from empty to full.
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertSame(main.bibleItems[pos], main.currentBible);
        assertFalse(main.bibleItems[pos].locked);
        assertTrue(new File(main.database.getStoragePath(), "sample_two.db").length() > 0);
        ListView headlines = activity.findViewById(R.id.headlineView);
        assertEquals(Arrays.asList("Old Testament", "New Testament"), labels(headlines));
        // Tapping the first headline expands it, and the list then shows its books.
        tap(headlines, 0);
        assertEquals(Arrays.asList("Morning Book"), labels(headlines));
    }

    @Test
    public void cancellingADownloadThroughThePromptDeletesThePartialFile() throws Exception {
        Activity activity = AppStart.launch();
        settle();
        ListView list = activity.findViewById(R.id.bibleView);
        int pos = position("Second Sample Bible");
        // The transfer is held back until the user has answered the prompt, as on a slow line.
        held = new ArrayList<>();

        tap(list, pos);
        // The second tap on the row that is loading brings up the prompt, and its positive button
        // is the one pressed.
        tap(list, pos);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<Runnable> download = held;
        held = null;
        // Exactly one task was held. The second tap and the prompt did not start a second
        // transfer.
        assertEquals(1, download.size());
        // The transfer runs only after the prompt was answered. Once it ends, the partial file is
        // gone, both loading flags are clear and no Bible is open.
        start(download.get(0));
        settle();

        assertFalse(new File(main.database.getStoragePath(), "sample_two.db").exists());
        assertFalse(main.cancelLoading);
        assertFalse(main.isLoading);
        assertFalse(main.bibleItems[pos].locked);
        assertNull(main.currentBible);
    }

    @Test
    public void chapterPageShowsItsImageFromTheServer() throws Exception {
        // Written before launch so that the app reads it at start-up.
        prefs().putBoolean("prefsImagesShow", true).commit();
        Activity activity = AppStart.launch();
        settle();
        tap(activity.findViewById(R.id.bibleView), position("Sample English Bible"));
        settle();
        ListView headlines = activity.findViewById(R.id.headlineView);
        tap(headlines, 0);  // Old Testament
        tap(headlines, 0);  // First Book
        tap(headlines, 0);  // chapter 101
        settle();
        ImageView image = main.pageAdapter.getPageView(101).findViewById(65000);  // verse 1's picture

        assertSize(160, 100, awaitBitmap(image));
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void refusedServerLeavesTheAppAsItWas() throws Exception {
        // Opening a server socket and closing it at once leaves a loopback port where nothing
        // listens, so the config request is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppConstants.configUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/holy_cross.txt";
        }
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads are recorded here, so an exception in the config
        // task fails the test at the check below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            assertNull(startupDialog());
        } finally {
            // The previous handler is put back even if the assertion fails, because the default
            // handler is process-wide.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        assertEquals(new ArrayList<Throwable>(), crashes);
        assertFalse(new File(AppConstants.databasePath, "check.txt").exists());
        // These are the values a start leaves when no config was applied. None of the config's
        // fields were taken.
        assertEquals(-1, AppSettings.lastSuccessfulDownloadDate);
        assertEquals(14, AppSettings.downloadEvery);
        assertEquals(baseUrl, AppConstants.baseUrl);
        assertEquals(imageBaseUrl, AppConstants.imageBaseUrl);
        assertNull(main.developerAlert.alertCaption);
        assertNull(main.crossPromo.app);
    }

    @Test
    public void aCutTransferIsNotTakenForTheConfig() throws Exception {
        // The server sends the start of the config and then drops the line.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-shot server on the reserved port that answers a single request.
            new Thread(() -> {
                try (Socket line = socket.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(line.getInputStream()));
                    // Reads the request's header lines up to the blank line that ends them, before
                    // it answers.
                    while (!request.readLine().isEmpty()) { }
                    // The chunk header announces 0x400 (1024) bytes, but only a few are sent
                    // before the socket closes. The client therefore gets a truncated body, not a
                    // complete config.
                    line.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n<main><check_every>".getBytes("UTF-8"));
                } catch (IOException ignored) {
                }
            }).start();
            AppConstants.configUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/holy_cross.txt";
            assertNull(startupDialog());
        }

        // Neither the file nor the success date is written for the cut body.
        assertFalse(new File(AppConstants.databasePath, "check.txt").exists());
        assertEquals(-1, AppSettings.lastSuccessfulDownloadDate);
    }

    @Test
    public void aConfigWithoutCrossEntriesStillApplies() throws Exception {
        // The config kept from an earlier check lists no cross promotion; this time the server has none.
        String config = new String(Files.readAllBytes(new File("stubs/files/holy_cross.txt").toPath()), "UTF-8").replace("HOST", server.url());
        new File(AppConstants.databasePath).mkdirs();
        // Only the part before the first "<cross>" is stored, so the saved config has an alert but
        // no cross-promo entries.
        Files.write(new File(AppConstants.databasePath, "check.txt").toPath(), config.substring(0, config.indexOf("<cross>")).getBytes("UTF-8"));
        AppConstants.configUrl = server.url() + "/none.txt";

        Dialog alert = startupDialog();
        assertTrue(alert instanceof AlertDialog);
        assertEquals("Notice", shadowOf((AlertDialog) alert).getTitle().toString());
    }

    private static SharedPreferences.Editor prefs() {
        // The editor starts with clear(), so the commit replaces every stored preference with the
        // keys put on it. Callers must commit for anything to take effect.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PearBiblePrefs_v2", Context.MODE_PRIVATE).edit().clear();
    }

    /** Starts the app and returns the dialog that the config check showed after the start's own download offer, or null. */
    private Dialog startupDialog() throws Exception {
        AppStart.launch();
        settle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // The start's own download offer is recognised by its downloadBookText view. When it is
        // the latest dialog, the config check showed nothing.
        return latest.findViewById(R.id.downloadBookText) != null ? null : latest;
    }

    private void start(Runnable task) {
        // The count goes up before the thread starts, so settle can never see zero between handing
        // the task over and its start.
        pending.incrementAndGet();
        new Thread(() -> {
            try {
                task.run();
            } finally {
                // In finally, so a task that throws is still counted as finished and settle does
                // not wait out its full time.
                pending.decrementAndGet();
            }
        }).start();
    }

    /** Runs the main looper until no AsyncTask is left running and nothing is left to post (up to 10 s). */
    private void settle() throws InterruptedException {
        // At most 500 rounds 20 ms apart, about 10 s. Tasks post results to the main looper, and
        // looper work can start new tasks, so both must be quiet in the same round.
        for (int i = 0; i < 500; i++) {
            idle();
            if (pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("background work did not finish");
    }

    /** Waits (up to 10 s) for Picasso to put a picture into the view, letting its batch delay pass. */
    private static Bitmap awaitBitmap(ImageView view) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Advances the looper's clock by 100 ms, which lets delayed posts such as Picasso's
            // batching run. The 50 ms sleep then gives its worker threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Picasso's own drawable, not a placeholder from the layout
            if (view.getDrawable() instanceof BitmapDrawable && view.getDrawable().getClass() != BitmapDrawable.class) {
                return ((BitmapDrawable) view.getDrawable()).getBitmap();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no picture arrived");
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Width and height are compared as one "WxH" string, so a failure shows both sizes at
        // once.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static int position(String title) {
        for (int i = 0; i < main.bibleItems.length; i++) {
            if (main.bibleItems[i].title.equals(title)) {
                return i;
            }
        }
        // An absent title fails the test with that title as the message.
        throw new AssertionError(title);
    }

    private static void tap(ListView list, int pos) {
        // Running the looper first lets the list lay out its rows, so getChildAt(pos) returns a
        // view. The idle after the click runs the work the click posted.
        idle();
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private static List<String> labels(ListView list) {
        idle();
        List<String> labels = new ArrayList<>();
        // Only rows the list has laid out as children are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }
}
