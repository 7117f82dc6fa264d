package com.raldanex.apps.holybible;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a Bible database file from AppConstants.baseUrl instead of assembling it from raw
 * chunks; progress, registration and the finishing steps are those of DatabaseCopyTask.
 */
public class FileDownloadTask extends DatabaseCopyTask {

    FileDownloadTask(String directory, BibleItem database, int position) {
        super(directory, database, position);
    }

    /**
     * Streams the file straight into directory/fileName and reports whole percentages.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        // The row shows 0 before the connection is opened.
        publishProgress(0);
        File dir = new File(this.directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dbFile = new File(this.directory, this.database.fileName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.baseUrl + this.database.fileName).openConnection();
            // -1 when the server sends no length; the progress then stays at 0.
            int length = connection.getContentLength();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dbFile));
            byte[] bytes = new byte[8192];
            long total = 0;
            int progress = 0;
            int count;
            while ((count = in.read(bytes)) != -1) {
                // main.cancelLoading stops the download: the partial file is deleted and the flag
                // is reset so the next download is not stopped as well.
                if (main.cancelLoading) {
                    // The stream is closed before the partial file is deleted.
                    out.close();
                    dbFile.delete();
                    main.cancelLoading = false;
                    break;
                }
                out.write(bytes, 0, count);
                total += count;
                // Published only when the percentage changes, so the list is not redrawn for
                // every buffer.
                if (length > 0 && (int) (total * 100 / length) != progress) {
                    progress = (int) (total * 100 / length);
                    publishProgress(progress);
                }
            }
            out.close();
            in.close();
            connection.disconnect();
        } catch (IOException ignored) {}
        // Reached on every path, after a completed download, a cancel or a caught IOException.
        saveDatabaseInfo();
        // The result value is not read by onPostExecute.
        return 100500;
    }
}
