/*
 * Keeps the user's primary group and subgroup IDs in step with the server. A sync fetches both IDs
 * and compares each with the value stored in default preferences. Only the IDs that differ are
 * written through ELabAccount, and each write counts as one update.
 */
package com.ixrevio.android.content.sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.net.SyncELabRestClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;

import java.util.Map;

import org.json.JSONException;

class UserSettingsSync extends AbstractSync {

    private static final String TAG = "UserSettingsSync";

    private Context mCtx;

    UserSettingsSync(Context ctx, String authToken, ContentProviderClient provider, SyncResult result) {
        super(ctx, authToken, provider, result);

        mCtx = ctx;
    }

    @Override
    void sync() {
        Log.i(TAG, "Attempting sync");
        // Check if primary group for the user is still the same, if not, update it
        checkUserGroupSettings();
    }

    /**
     * Stored values default to -1, so on a device with nothing saved both IDs are written, giving
     * two updates; identical values give none.
     */
    private void checkUserGroupSettings() {
        try {
            Map<String, Integer> userGroupIDs = SyncELabRestClient.getUserGroupIDs(mCtx);

            // Check if new server value is the same as locally saved value. If not, update new value
            int newPrimGroupID = userGroupIDs.get("primaryGroupID");
            int newPrimSubGroupID = userGroupIDs.get("primarySubGroupID");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
            int prevPrimGroupID = prefs.getInt("primaryGroupID", -1);
            int prevPrimSubGroupID = prefs.getInt("primarySubGroupID", -1);

            if (prevPrimGroupID != newPrimGroupID) {
                ELabAccount.setUserGroupID(mCtx, newPrimGroupID);
                getSyncResult().stats.numUpdates++;
            }

            if (prevPrimSubGroupID != newPrimSubGroupID) {
                ELabAccount.setUserSubGroupID(mCtx, newPrimSubGroupID);
                getSyncResult().stats.numUpdates++;
            }

        } catch (HttpResponseException e) {
            // Request and parse failures are counted and logged, not rethrown, so SyncAdapter goes
            // on to the next request.
            getSyncResult().stats.numIoExceptions++;
            Log.w(TAG, "HttpResponseException occurred", e);
        } catch (JSONException e) {
            getSyncResult().stats.numParseExceptions++;
            Log.w(TAG, "JSONException occurred", e);
        }
    }

}
