package com.raldanex.apps.holybible;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads the cross file into a temporary file and publishes it as check.txt only if something
 * arrived, then starts the update check.
 */
public class CrossDownloadTask extends AsyncTask<Void, Integer, Integer> {
    protected Activity activity;
    protected long startTime;

    CrossDownloadTask(Activity activity, Context context) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {}

    /**
     * Returns null on any failure; the only timeout set is the 3 second connect timeout, and reads
     * have none.
     */
    HttpURLConnection openConnection(URL downloadURL) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) downloadURL.openConnection();
            urlConnection.setConnectTimeout(3000);
        } catch (SocketTimeoutException e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        } catch (MalformedURLException e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        } catch (IOException e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        }
        return urlConnection;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        startTime = System.currentTimeMillis();
        File p = new File(AppConstants.databasePath);
        if (!p.exists()) { p.mkdirs(); }
        File dnw = new File(AppConstants.databasePath + "/downloading.txt");
        // An old partial download is removed so that leftover bytes cannot count as a finished
        // download.
        if (dnw.exists()) { dnw.delete(); }
        URL downloadURL = null;
        InputStream urlStream = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream dnwOutput = null;
        try {
            downloadURL = new URL(AppConstants.configUrl);
            urlConnection = openConnection(downloadURL);
        } catch (IOException e) { Log.e("100500", e.toString()); }
        if (urlConnection != null) {
            try {
                urlStream = urlConnection.getInputStream();
                dnwOutput = new FileOutputStream(dnw);
            } catch (IOException e) { e.printStackTrace(); }
            if (urlStream!=null) {
                byte[] buffer = new byte[4096];
                int download;
                while (true) {
                    try {
                        download = urlStream.read(buffer);
                    } catch (IOException e) {
                        download = 0;
                        dnw.delete();
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        download = 0;
                        e.printStackTrace();
                    }
                    // A read error ends the loop like the end of stream, but its partial file is
                    // already deleted, so it is not published.
                    if (download <= 0) {
                        try {
                            dnwOutput.flush();
                            // Syncing before the rename makes sure the bytes are on disk when
                            // check.txt takes the name.
                            dnwOutput.getFD().sync();
                            dnwOutput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        try {
                            urlStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    try {
                        dnwOutput.write(buffer, 0, download);
                    } catch (IOException e) {
                        dnw.delete();
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            urlConnection.disconnect();
        }
        dnw = new File(AppConstants.databasePath + "/downloading.txt");
        File cnt = new File(AppConstants.databasePath + "/check.txt");
        // An empty or missing download leaves the previous check.txt and lastSuccessfulDownloadDate untouched.
        if (dnw.exists() && dnw.length() > 0) {
            if (cnt.exists()) {
                cnt.delete();
            }
            dnw.renameTo(cnt);
            AppSettings.lastSuccessfulDownloadDate = System.currentTimeMillis();
        }
        return 10000;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs after every attempt, whether it succeeded or failed, and passes this task's start
        // time on.
        UpdateCheckTask s = new UpdateCheckTask(activity, main.appContext, startTime);
        s.execute();
    }
}
