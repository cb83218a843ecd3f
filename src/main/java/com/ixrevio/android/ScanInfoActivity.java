/*
 * Shows a help text about scanning and picks one of two string resources depending on whether
 * ELabApplication reports the inventory app variant; scanHelpFinished closes the screen.
 */
package com.ixrevio.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrevio.android.application.ELabApplication;

public class ScanInfoActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_info);

        // This id must exist in activity_scan_info, or findViewById returns null and setText
        // throws.
        TextView infoTextView = (TextView) findViewById(R.id.textview_scan_info);

        if (ELabApplication.isElabInventory(this)) {
            infoTextView.setText(getResources().getString(R.string.body_scan_info_elabinventory));
        }
        else {
            infoTextView.setText(getResources().getString(R.string.body_scan_info_ixrevio));
        }
    }

    /** Exits the activity */
    public void scanHelpFinished(View view) {
        // Uses the default exit transition, unlike SettingsActivity, which overrides it.
        finish();
    }
}
