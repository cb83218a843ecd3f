/*
 * Reaches the settings screen through the More tab, changes the sync frequency, and turns auto
 * sync off and back on by tapping rows of the preference list. After each change it checks what
 * ContentResolver reports for the account's periodic and automatic sync. PeriodicSyncHost is
 * registered as a shadow next to AccountHost for these checks.
 */
package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.PeriodicSync;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.PeriodicSyncHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** More → Settings: the sync settings the user changes reach the account's sync setup. */
@RunWith(AppTestRunner.class)
@Config(shadows = {AccountHost.class, PeriodicSyncHost.class})
public class SettingsJobTest {

    /** Taps a preference's row in the settings list, as the user does. */
    static void tap(SettingsFragment fragment, Preference preference) {
        // The row is found by adapter position, scrolled into view and clicked on its holder's
        // item view, so the preference's own click handling runs as it would for a user.
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        // The view holder exists only once the scroll has been laid out, so this waits for it
        // before clicking.
        AppSession.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppSession.waitFor(() -> true);
    }

    @Test
    public void syncFrequencyAndAutoSyncReachTheSyncSetup() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            // The More button is found by its tag anywhere in the window's view tree, unlike
            // MoreJobTest.openMore, which searches the bottom bar's container.
            main.findViewById(android.R.id.content).getRootView()
                    .findViewWithTag(NavigationButtonType.MORE).performClick();
            // Waits until the More list's settings row is attached after the tab switch.
            AppSession.waitFor(() -> main.findViewById(R.id.settings_button) != null);
            main.findViewById(R.id.settings_button).performClick();
            // The cast requires that the activity started from the main screen is
            // SettingsActivity.
            SettingsActivity settings = (SettingsActivity) Host.follow(main);
            SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                    .findFragmentByTag(SettingsFragment.class.getName());
            Account account = ELabAccount.getAccount(session.app);

            ListPreference freq = fragment.findPreference("pref_sync_freq");
            tap(fragment, freq);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // findIndexOfValue maps the value "30" to its position among the entries, which is
            // also the dialog row to click; it returns -1 if there is no such value.
            int thirty = freq.findIndexOfValue("30");
            // performItemClick takes the row's view, its position and its id, here the position
            // again.
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(thirty), thirty, thirty);
            AppSession.waitFor(() -> true);
            List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, ELabContract.AUTHORITY);
            assertEquals(1, syncs.size());
            // A 30-minute frequency gives one periodic sync of 30 * 60 = 1800 seconds, and its
            // extras list the requests to sync, USERSETTINGS among them.
            assertEquals(30 * 60, syncs.get(0).period);
            assertTrue(syncs.get(0).extras.getString("pref_sync_requests").contains("USERSETTINGS;"));
            // The summary shows the chosen entry's label, not its raw value.
            assertEquals(freq.getEntries()[thirty], freq.getSummary());

            CheckBoxPreference auto = fragment.findPreference("pref_auto_sync");
            // Tapping the checked box clears it, and the assertions below require that this stops
            // automatic sync, removes the periodic sync and disables the frequency setting.
            tap(fragment, auto);
            assertFalse(auto.isChecked());
            assertFalse(ContentResolver.getSyncAutomatically(account, ELabContract.AUTHORITY));
            assertTrue(ContentResolver.getPeriodicSyncs(account, ELabContract.AUTHORITY).isEmpty());
            assertFalse("the frequency waits for auto sync", freq.isEnabled());

            // Turning auto sync back on must restore automatic sync and a periodic sync that keeps
            // the 30-minute period chosen before.
            tap(fragment, auto);
            assertTrue(ContentResolver.getSyncAutomatically(account, ELabContract.AUTHORITY));
            assertEquals(30 * 60, ContentResolver.getPeriodicSyncs(account, ELabContract.AUTHORITY).get(0).period);
        }
    }
}
