/*
 * Downloads the remote config file in the background into a temporary file under the database
 * directory and, when the download left a non-empty file, replaces check.txt with it and records
 * the time. When finished, it starts an UpdateCheckTask on the UI thread with the same start time,
 * whether or not the download succeeded. Errors are logged and swallowed at each step instead of
 * stopping the task.
 */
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

public class CrossDownloadTask extends AsyncTask<Void, Integer, Integer> {
    protected Activity activity;
    /**
     * Taken when the download begins and handed on to UpdateCheckTask.
     */
    protected long startTime;

    CrossDownloadTask(Activity activity, Context context) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {}

    /**
     * Returns null when opening fails; only a three-second connect timeout is set. Opening does
     * not contact the server, so network failures appear later at getInputStream.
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
        File dir = new File(AppConstants.databasePath);
        if (!dir.exists()) { dir.mkdirs(); }
        File downloadingFile = new File(AppConstants.databasePath + "/downloading.txt");
        // A temp file left from an earlier run is removed so its stale bytes cannot be published.
        if (downloadingFile.exists()) { downloadingFile.delete(); }
        URL downloadURL = null;
        InputStream urlStream = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream downloadingOutput = null;
        try {
            downloadURL = new URL(AppConstants.configUrl);
            urlConnection = openConnection(downloadURL);
        } catch (IOException e) { Log.e("100500", e.toString()); }
        if (urlConnection != null) {
            try {
                // getInputStream performs the request; if it throws, the output file is never
                // created, so nothing is published.
                urlStream = urlConnection.getInputStream();
                downloadingOutput = new FileOutputStream(downloadingFile);
            } catch (IOException e) { e.printStackTrace(); }
            if (urlStream!=null) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while (true) {
                    try {
                        bytesRead = urlStream.read(buffer);
                    } catch (IOException e) {
                        bytesRead = 0;
                        downloadingFile.delete();
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        bytesRead = 0;
                        e.printStackTrace();
                    }
                    // A read error ends the loop like the end of stream, but its partial file is
                    // already deleted, so it is not published.
                    if (bytesRead <= 0) {
                        try {
                            // Flushed and synced before closing so the bytes are on disk before
                            // the rename below.
                            downloadingOutput.flush();
                            downloadingOutput.getFD().sync();
                            downloadingOutput.close();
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
                        downloadingOutput.write(buffer, 0, bytesRead);
                    } catch (IOException e) {
                        // A write error deletes the file, so the check below finds nothing and
                        // keeps the old check.txt; the loop still reads until the stream ends.
                        downloadingFile.delete();
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            urlConnection.disconnect();
        }
        downloadingFile = new File(AppConstants.databasePath + "/downloading.txt");
        File checkFile = new File(AppConstants.databasePath + "/check.txt");
        // An empty or missing download leaves the previous check.txt and lastSuccessfulDownloadDate untouched.
        if (downloadingFile.exists() && downloadingFile.length() > 0) {
            if (checkFile.exists()) {
                checkFile.delete();
            }
            // The old check.txt is removed first so the rename can take its name.
            downloadingFile.renameTo(checkFile);
            AppSettings.lastSuccessfulDownloadDate = System.currentTimeMillis();
        }
        return 10000;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs whether or not a new file was published, passing on the download's start time.
        UpdateCheckTask updateCheckTask = new UpdateCheckTask(activity, main.appContext, startTime);
        updateCheckTask.execute();
    }
}
