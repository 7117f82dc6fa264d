package com.raldanex.apps.holybible;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app name and version, with the remove-ads offer (BillingManager shows its dialog over
 * this screen).
 */
public class AboutActivity extends AppCompatActivity {
    /**
     * Stays false unless set from outside this class. While it is false, onCreate sends the user
     * to the splash screen instead of building this one.
     */
    static boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened without main (e.g. after the process was restarted): start over from the splash.
        if (!loaded) {
            startActivity(new Intent(this, SplashActivity.class));
            // finish and return stop here, so no layout is inflated and this activity does not
            // stay on the back stack.
            finish();
            return;
        }

        setContentView(R.layout.activity_about);
        setTitle(R.string.app_item_about);

        TextView version = (TextView) findViewById(R.id.about_version);
        try {
            // If the package lookup fails, the text from the layout stays as it is.
            version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {}

        findViewById(R.id.about_remove_ads).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BillingManager.showRemoveAdsDialog(AboutActivity.this);
            }
        });
    }
}
