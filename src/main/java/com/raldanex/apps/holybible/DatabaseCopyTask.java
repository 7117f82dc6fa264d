package com.raldanex.apps.holybible;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts together a Bible database file from numbered raw resource chunks, reports progress, then
 * registers the result as the current Bible.
 */
public class DatabaseCopyTask extends AsyncTask<Void, Integer, Integer> {

    protected BibleItem database = null;
    protected String directory;
    protected int position;

    DatabaseCopyTask(String directory, BibleItem database, int position) {
        this.directory = directory;
        this.database = database;
        this.position = position;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    // params, progress, result
    protected Integer doInBackground(Void... voids) {
        publishProgress(0);
        File dir = new File(this.directory);
        // Crea la directory se non esiste
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Crea il database se non esiste
        // Prende le informazioni dal database scelto
        File dbFile = new File(this.directory, this.database.fileName);
        if (!dbFile.exists()) {
            try {
                dbFile.createNewFile();
            } catch (IOException ignored) {}
        }
        BufferedOutputStream out;  // create a output stream
        try {  // create a BufferedOutputStream
            out = new BufferedOutputStream(new FileOutputStream(dbFile));
            // Copia il contenuto nel database appena creato
            for (int i = 0; i < this.database.chunkCount; ++i) {
                // main.cancelLoading stops the copy: the partial file is deleted and the flag is
                // reset so the next copy is not stopped as well.
                if (main.cancelLoading) {
                    try {
                        out.flush();  // Flush the contents of the buffer output stream
                        out.close();  // close the output stream
                        if (dbFile.exists()) {
                            dbFile.delete();
                        }
                        // reset the flag
                        main.cancelLoading = false;
                        break;
                    } catch (IOException e) {e.printStackTrace();}
                }
                // we define here which file to load
                int resId = main.appContext.getResources().getIdentifier(main.appContext.getPackageName() + ":raw/raw_db_" + this.database.language.toLowerCase() + "_" + Integer.toString(i), null, null);
                BufferedInputStream in = new BufferedInputStream(main.appContext.getResources().openRawResource(resId));
                while (in.available() > 0) {
                    byte[] bytes = new byte[in.available()];
                    out.write(bytes, 0, in.read(bytes));
                }
                in.close();
                // incrementa la barra di attesa ed esegue un'attesa iterativa
                float progress = (float) 100 / this.database.chunkCount;
                publishProgress(Math.round(progress * ((float) i + 1)));
                try {
                    // The short sleep paces the loop between chunks.
                    Thread.sleep(75);
                } catch (InterruptedException e) {e.printStackTrace();}
            }
            out.close();
        } catch (IOException ignored) {}
        saveDatabaseInfo();
        // The result value is not read by onPostExecute.
        return 100500;
    }

    // Salva le informazioni del database
    void saveDatabaseInfo() {
        if (main.database.locateDatabase(database.fileName, database.rowCount) != BibleDatabase.LookupResult.NOT_FOUND_OR_CORRUPTED) {
            AppSettings.curDbName = database.fileName;
            AppSettings.recUid = database.rootId;
            main.currentMode = 0;
            main.currentBible = database;
            main.pageIds = main.database.getDescendantIds(main.currentBible.rootId);
            main.headlines = main.database.getChildTitles(AppSettings.recUid);
            StorageLocator.saveNameStamp(AppSettings.curDbName);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate();
        main.bibleItems[this.position].progress = progress[0];
        main.bibleListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Clears the progress and unlocks the list item whatever the outcome was.
        main.bibleItems[this.position].progress = 0;
        main.bibleItems[this.position].locked = false;
        main.bibleListAdapter.refreshBooks();
        if (main.database.getLookupResult() != BibleDatabase.LookupResult.NOT_FOUND_OR_CORRUPTED) {
            main.headlineAdapter.setItems(main.headlines, true);
            main.pageAdapter = new VersePagerAdapter(main.appContext, main.pageIds);
            main.pager.setAdapter(main.pageAdapter);
        }
        main.updateViewVisibility(false);
        main.isLoading = false;
    }

}
