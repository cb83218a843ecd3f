package com.ixrevio.android;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.application.ELabApplication;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.enums.ElabSyncRequest;

import org.wordpress.passcodelock.AppLockManager;

/**
 * A {@link PreferenceFragmentCompat} that presents a set of application settings.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    // Used to retrieve data such as shared preferences or access the Account
    Context mCtx;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Retrieve the context
        mCtx = getActivity();

        // Load the preferences from the XML resource
        addPreferencesFromResource(R.xml.pref_settings);

        // Sync settings are wired up only outside the inventory build. The PIN lock and barcode
        // history limit apply to both builds.
        if (!ELabApplication.isElabInventory(mCtx)) {
            // Show the sync frequency as its summary
            bindPreferenceSummaryToValue(findPreference("pref_sync_freq"));

            // Set up auto syncing with the system
            bindAutoSync(findPreference("pref_auto_sync"));
            // This runs after the summary binding above and replaces its change listener. The
            // initial summary set there stays, and later updates come from the call at the end of
            // the new listener.
            bindSyncFreq(findPreference("pref_sync_freq"));
        }

        // Set up pin locking preference
        bindPinLock(findPreference("pref_pin_lock"));

        // Set up barcode history limit preference
        bindPreferenceSummaryToValue(findPreference("pref_barcode_history_limit"));
    }

    private void startPasscodelockActivity() {
        // Start the passcodelock activity and indicate it as the intent's component
        Intent passcodelockIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the passcode library's preference activity by class name within this app's
        // package.
        passcodelockIntent.setComponent(new ComponentName(mCtx.getPackageName(),
                "org.wordpress.passcodelock.PasscodePreferencesActivity"));
        startActivity(passcodelockIntent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The PIN is set in the passcode screen, not by the checkbox, so on return the checkbox is
        // matched to whether a lock is actually set.
        if (AppLockManager.getInstance().isAppLockFeatureEnabled()) {
            // Fetch updated value from AppLockManager
            CheckBoxPreference pinLockCheckbox =
                    (CheckBoxPreference) findPreference("pref_pin_lock");
            pinLockCheckbox.setChecked(
                    AppLockManager.getInstance()
                            .getCurrentAppLock()
                            .isPasswordLocked());
        }
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
                // Returning true lets the new value be saved. A list preference shows the entry
                // label that matches the value, or no summary if the value isn't in its list.
                @Override public boolean onPreferenceChange(Preference preference, Object value) {
                    String stringValue = value.toString();

                    if (preference instanceof ListPreference) {
                        // For ListPreferences, look up the correct display value in
                        // the preference's 'entries' list
                        ListPreference listPreference = (ListPreference) preference;
                        int index = listPreference.findIndexOfValue(stringValue);

                        // Set the summary to reflect the new value
                        preference.setSummary(index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
                    }
                    else {
                        // For all other preferences, set the summary to the value's
                        // simple string representation
                        preference.setSummary(stringValue);
                    }
                    return true;
                }
            };

    /**
     * Binds setting values to preference summaries.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference, PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Binds auto syncing to work with the system.
     */
    private void bindAutoSync(Preference preference) {
        // Changing the checkbox toggles system auto sync for the account and rebuilds its periodic
        // sync. The initial UI state set below treats an unset value as enabled.
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                PreferenceManager pm = preference.getPreferenceManager();

                // Get the new boolean (which might be true if it's enabled - or false)
                boolean autoSyncEnabled = (boolean) newValue;

                // Fetch the account we're using and set it to sync automatically
                Account account = ELabAccount.getAccount(preference.getContext());
                ContentResolver.setSyncAutomatically(account, ELabContract.AUTHORITY, autoSyncEnabled);

                // Create a bundle of values that will be sent to the sync adapter when syncing
                Bundle bundle = new Bundle();
                String requests = "";
                // The sync adapter receives every ElabSyncRequest, each followed by a semicolon.
                // For two requests A and B the value is "A;B;".
                for (ElabSyncRequest req : ElabSyncRequest.values()) {
                    requests += req.toString() + ";";
                }
                bundle.putString("pref_sync_requests", requests);

                // Remove any pre-existing syncs and bundles
                ELabAccount.removeAllPeriodicSyncs(account);

                // Existing periodic syncs were removed above in both cases, so turning auto sync
                // off leaves none. When it is on, one sync is re-added at the stored frequency.
                if (autoSyncEnabled) {
                    // The frequency is stored as a string of minutes. The default "60" becomes
                    // 3600 seconds, the unit addPeriodicSync takes.
                    SharedPreferences sharedPref = pm.getSharedPreferences();
                    // Turn the sync frequency (in minutes) to seconds since it's stored as minutes
                    int syncFreq = Integer.parseInt(sharedPref
                            .getString("pref_sync_freq", "60")) * 60;

                    // Add a periodic sync with the time parameter and values we've just created
                    ContentResolver.addPeriodicSync(account, ELabContract.AUTHORITY, bundle,
                            syncFreq);
                }

                // The frequency setting can be edited only while auto sync is on.
                updateUIForAutoSync(preference.getPreferenceManager(), autoSyncEnabled);
                return true;
            }
        });

        // Update the UI immediately with the preference's current value
        updateUIForAutoSync(preference.getPreferenceManager(),
                preference.getSharedPreferences().getBoolean(preference.getKey(), true));
    }

    /** Disables or enables UI elements.  */
    private void updateUIForAutoSync(PreferenceManager manager, boolean isAutoSyncEnabled) {
        Preference syncFreqPref = manager.findPreference("pref_sync_freq");
        syncFreqPref.setEnabled(isAutoSyncEnabled);
    }

    /**
     * Binds sync frequency to work with the system.
     */
    private void bindSyncFreq(Preference preference) {

        // Set the listener to watch for value changes
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override public boolean onPreferenceChange(Preference preference, Object newValue) {

                PreferenceManager pm = preference.getPreferenceManager();

                // Create a bundle of values that will be sent to the sync adapter when syncing
                Bundle bundle = new Bundle();
                String requests = "";
                for (ElabSyncRequest req : ElabSyncRequest.values()) {
                    requests += req.toString() + ";";
                }
                bundle.putString("pref_sync_requests", requests);

                SharedPreferences sharedPref = pm.getSharedPreferences();

                // Uses the same default (true) as bindAutoSync, so an unset auto-sync value counts
                // as enabled.
                boolean autoSyncEnabled = sharedPref.getBoolean("pref_auto_sync", true);

                // With auto sync off nothing is scheduled; the new value is only saved and shown.
                // It takes effect the next time auto sync is switched on, e.g. "30" becomes 1800
                // seconds.
                if (autoSyncEnabled) {
                    // Turn the sync frequency (in minutes) to seconds since it's stored as minutes
                    int syncFreq = Integer.parseInt(newValue.toString()) * 60;

                    // Fetch the account we're using
                    Account account = ELabAccount.getAccount(preference.getContext());

                    // Remove any pre-existing syncs and bundles
                    ELabAccount.removeAllPeriodicSyncs(account);

                    // Add a periodic sync with the time parameter and values we've just created
                    ContentResolver.addPeriodicSync(account, ELabContract.AUTHORITY, bundle, syncFreq);
                }

                ContentResolver.getPeriodicSyncs(ELabAccount.getAccount(
                        preference.getContext()), ELabContract.AUTHORITY);

                // The summary is updated by hand here because this listener has replaced the
                // summary listener.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, newValue);

                return true;
            }
        });
    }

    /**
     * Binds PIN locking.
     */
    private void bindPinLock(Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Returning true marks the click as handled.
            @Override public boolean onPreferenceClick(Preference preference) {
                startPasscodelockActivity();
                return true;
            }
        });
    }
}
