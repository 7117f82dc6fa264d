/*
 * Keeps a list of the files in AppConstants.backupPath, sorted by name, and refreshes it after
 * each new backup. A tap asks for confirmation, then hands the name to restore. restore either
 * merges a legacy file through LegacyMigration or copies the file byte for byte over the live
 * database. In both cases main.needsRestore is set, so main picks up the restored data when it
 * resumes.
 */
package com.raldanex.apps.holybible;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Backs up the user database (bookmarks, notes, highlights, reading) into
 * AppConstants.backupPath and restores a chosen file from there, v1 backups by migration.
 */
public class BackupRestoreActivity extends AppCompatActivity {
    static boolean loaded = false;

    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened without main (e.g. after the process was restarted): start over from the splash.
        if (!loaded) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_backup_restore);
        setTitle(R.string.app_backup_restore);

        list = (ListView) findViewById(R.id.backup_list);
        listBackups();

        findViewById(R.id.backup_create).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fixed-width, zero-padded yyyyMMdd_HHmmss stamp makes the name sort in
                // listBackups also sort by creation time, oldest first. Locale.US keeps the digits
                // ASCII whatever the device language is.
                Database.exportDatabase(AppConstants.backupPath, "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".bk");
                listBackups();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter holds bare file names, so the item is a name relative to backupPath
                // and is joined to it again in restore.
                final String name = (String) parent.getItemAtPosition(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestoreActivity.this);
                builder.setTitle(R.string.app_backup_restore_confirm);
                builder.setMessage(name);
                builder.setPositiveButton(R.string.app_item_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restore(name);
                    }
                });
                builder.setNegativeButton(R.string.app_item_no, null);
                builder.create().show();
            }
        });
    }

    private void listBackups() {
        // File.list returns null when the folder is missing or cannot be read, for example when
        // there is no external storage. That case is shown as an empty list instead of failing in
        // the sort.
        String[] names = new File(AppConstants.backupPath).list();
        if (names == null) {
            names = new String[0];
        }
        Arrays.sort(names);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * A v1 backup is merged into label_v2; any other file replaces label_v2, which main.onResume
     * reopens.
     */
    private void restore(String name) {
        if (LegacyMigration.isLegacyBackup(name)) {
            LegacyMigration.migrateFromLegacy(AppConstants.backupPath + "/" + name, false, false);
        } else {
            // Closed before the copy so the store has no open handle on the file being replaced.
            // main reopens it on resume.
            main.bookmarkStore.closeDatabase();
            try {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(AppConstants.backupPath, name)));
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(AppConstants.databasePath + "label_v2"));
                // read fills at most 8192 bytes and returns -1 only at end of file. Only the first
                // count bytes of each pass are written, so a short final read adds no stale bytes.
                byte[] bytes = new byte[8192];
                int count;
                while ((count = in.read(bytes)) != -1) {
                    out.write(bytes, 0, count);
                }
                in.close();
                out.close();
            } catch (IOException ignored) {}
        }
        // Set in both branches, so main rebuilds from the stores after a migration as well as
        // after a copy.
        main.needsRestore = true;
        Toast.makeText(this, R.string.app_backup_restored, Toast.LENGTH_SHORT).show();
    }
}
