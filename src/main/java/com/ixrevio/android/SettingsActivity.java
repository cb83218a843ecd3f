package com.ixrevio.android;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Retrieve any existing Fragments
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getName());

        // After a configuration change the fragment manager restores the fragment under its
        // class-name tag. A new one is added only when none exists, so settings are never stacked
        // twice.
        if (fragment == null) {
            // Create and attach new fragment to the container
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container_settings, fragment,
                    SettingsFragment.class.getName()).commit();
        }
    }

    /** Exits the activity */
    public void settingsFinished(View view) {
        // The screen exits by sliding down while the one beneath stays still.
        finish();

        // Override the default transition for the exit animation
        overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
    }
}
