/*
 * Runs the requested sync jobs for one account and reports the outcome. onPerformSync checks the
 * Wi-Fi preference and the request list in the extras, then fetches an auth token. It then runs
 * one newly built sync object per request in listed order, and all of them share the same
 * SyncResult. Exceptions are mapped onto SyncResult counters, and two broadcasts announce that a
 * pass ended.
 */
package com.ixrevio.android.content.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixrevio.android.enums.ElabSyncRequest;
import com.ixrevio.android.util.NetUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SyncAdapter";

    SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "Starting onPerformSync for account '" + account.name + "'");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A manual sync request skips the Wi-Fi check below.
        boolean userForced = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);

        // Check WiFi preference and abort if appropriate
        if (prefs.getBoolean("pref_sync_wifi_only", true) && !userForced && !NetUtils.isWiFiConnected(getContext())) {
            Log.w(TAG, "Wifi not connected. Aborting sync for account '" + account.name + "'");
            return;
        }

        // Abort if no sync requests are set
        String syncRequestString = extras.getString("pref_sync_requests");
        // Without a request list there is nothing to do. This return, like the Wi-Fi one, skips
        // the broadcasts at the end. The extra is split on semicolons, so "A;B" yields two pieces
        // for ElabSyncRequest.fromStringArray.
        if (syncRequestString == null) {
            return;
        }

        // Carry out syncing
        ArrayList<ElabSyncRequest> syncRequests = ElabSyncRequest.fromStringArray(syncRequestString.split(";"));
        // The token fetch and every job share this one try, so an exception in any job skips the
        // remaining requests and is recorded once below.
        try {

            // Passing true for notifyAuthFailure lets the account manager notify the user when no
            // token can be obtained. A null result is turned into an AuthenticatorException so it
            // is counted as an auth failure.
            String token = AccountManager.get(getContext()).blockingGetAuthToken(account, "eLab_API", true);
            if (token == null) {
                throw new AuthenticatorException("No auth token available for account '" + account.name + "'");
            }

            // Each request builds a new sync object, so per-run list state in one job does not
            // reach another; all of them add to the same syncResult.
            for (ElabSyncRequest request : syncRequests) {
                switch(request) {
                    case USERSETTINGS:
                        new UserSettingsSync(getContext(), token,  provider, syncResult).sync();
                        break;
                    case PROTOCOLS:
                        new ProtocolSync(getContext(), token,  provider, syncResult).sync();
                        break;
                    case NOTIFICATIONS:
                        new NotificationSync(getContext(), token,  provider, syncResult).sync();
                        break;
                    case PICTURES:
                        new PictureSync(getContext(), token,  provider, syncResult).sync();
                        break;
                    case NOTES:
                        new NoteSync(getContext(), token,  provider, syncResult).sync();
                        break;
                }
            }

        } catch (final OperationCanceledException e) {
            Log.e(TAG, "Authentication was canceled", e);
            syncResult.stats.numAuthExceptions++;
        } catch (final AuthenticatorException e) {
            Log.e(TAG, "Authentication failed", e);
            syncResult.stats.numAuthExceptions++;
        } catch (final IOException e) {
            Log.e(TAG, "Network error", e);
            syncResult.stats.numIoExceptions++;
        } catch (final RemoteException e) {
            Log.e(TAG, "Database error", e);
            syncResult.databaseError = true;
        } catch (final JSONException e) {
            Log.e(TAG, "JSON error", e);
            syncResult.stats.numParseExceptions++;
        } catch (final Exception e) {
            Log.e(TAG, "Generic error", e);
            syncResult.stats.numParseExceptions++;
        }

        // Reached after success or a caught failure alike, so listeners hear of every pass that
        // got past the two early returns.
        Log.i(TAG, "Sync completed");

        // Send a broadcast to notification counter, in case there were new notes/notifications
        Intent intent = new Intent("broadcast_gcm_notification_counter_needs_update");
        getContext().sendBroadcast(intent);

        // Send another broadcast to notify listeners a sync was completed
        intent = new Intent("broadcast_elab_sync_finished");
        getContext().sendBroadcast(intent);
    }

}
