/*
 * Checks that a change of the user's primary group made on the server after sign-in reaches the
 * default shared preferences through the sync that sign-in requests. The test seeds both group
 * preferences, switches the active group through the server's v1 API as another client would, runs
 * the pending sync, and expects the group to follow the server while the subgroup keeps its stored
 * value.
 */
package com.ixrevio.android.content.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.SyncHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The user-settings sync brings the user's primary group and subgroup from the server into the preferences. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class UserSettingsSyncJobTest {

    @Test
    public void primaryGroupChangedElsewhereReachesThePreferences() throws Exception {
        try (AppSession session = new AppSession()) {
            session.signIn();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(session.app);
            // as the login screen stores them from the server's answer
            prefs.edit().putInt("primaryGroupID", 10).putInt("primarySubGroupID", 11).commit();

            // the user switches group on the web meanwhile
            HttpURLConnection put = (HttpURLConnection) new URL(session.server.baseUrl() + "api/v1/groups/active")
                    .openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Authorization", "Bearer " + AppSession.TOKEN);
            put.setRequestProperty("Content-Type", "application/json");
            try (OutputStream body = put.getOutputStream()) {
                // The body is the bare JSON number of the new group; the 204 checked next confirms
                // the server took it before the app syncs.
                body.write("20".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(204, put.getResponseCode());

            // The assertion's message marks the sync being run as the one sign-in requested, so
            // the new group can only come from that sync.
            assertTrue("the sign-in's sync", SyncHost.runRequestedSync(session.app));
            assertEquals(20, prefs.getInt("primaryGroupID", -1));
            // The subgroup stays 11 because only the group changed on the server; the -1 default
            // would expose a key the sync had removed.
            assertEquals(11, prefs.getInt("primarySubGroupID", -1));
        }
    }
}
