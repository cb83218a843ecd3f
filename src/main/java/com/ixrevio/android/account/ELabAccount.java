/*
 * Manages the signed-in account through Android's AccountManager and default SharedPreferences.
 * login fetches an auth token and caches the account name and token in preferences. checkToken
 * validates the stored token against the server and reports back through a callback. The sign-out
 * dialog leads to logout, which unregisters push tokens, removes the account and wipes the content
 * provider tables, temporary files and several preference files. saveNewAPIEndpoint switches the
 * REST base address by overwriting the static Constants URLs, and resetAPIEndpoint restores saved
 * originals. init must run first, because the account type it loads is null until then.
 */
package com.ixrevio.android.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.Constants;
import com.ixrevio.android.R;
import com.ixrevio.android.application.ELabApplication;
import com.ixrevio.android.authenticator.TokenPersistence;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.enums.ElabDateFormat;
import com.ixrevio.android.enums.ElabSyncRequest;
import com.ixrevio.android.enums.ElabTimeFormat;
import com.ixrevio.android.exceptions.AlternateAPIAddressNotSetException;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.util.FileUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for the eLab application
 */
@SuppressWarnings("LogConditional")
public class ELabAccount {
    private static final String TAG = "ElabAccount";
    /**
     * Set only by init from a string resource. Until init runs it is null, and login, logout,
     * getAccount and checkToken pass it to AccountManager as it stands.
     */
    private static String ACCOUNT_TYPE;
    /**
     * login requests this token type and checkToken reads it back with peekAuthToken, so both must
     * use the same value for the cached token to be found.
     */
    public static final String AUTH_TOKEN_TYPE = "eLab_API";


    /**
     * Reports the outcome of the plain sign-out dialog. Neither method is called from the
     * two-factor dialog.
     */
    public static interface LogoutCallback {
        public void onCancel();
        public void onOK();
    }

    /**
     * Receives the account name and token from login, or the exception raised while reading the
     * AccountManager result.
     */
    public static interface LoginCallback {
        public void onSuccess(String accountName, String authToken);
        public void onFailure(Exception exc);
    }

    /**
     * Result of checkToken. When the server reports a valid token, neither method is called.
     */
    public static interface CheckTokenCallback {
        public void onTokenInvalid();
        public void onUnsatisfactoryServerResponse();
    }

    /**
     * Must be called before any method that looks up accounts or invalidates tokens.
     */
    public static void init(Context context){
        ACCOUNT_TYPE = context.getResources().getString(R.string.account_type);
    }

    public static void login(Activity activity, final Context context, final LoginCallback callback) {
        AccountManager mAccountManager = AccountManager.get(activity.getApplicationContext());

        // With null features, AccountManager picks an account of this type, or starts the
        // add-account flow with the activity when none exists. The callback runs once a token is
        // available or the flow fails. The final null handler makes AccountManager run the
        // callback on the main thread.
        mAccountManager.getAuthTokenByFeatures(ACCOUNT_TYPE, AUTH_TOKEN_TYPE, null, activity, null, null, new AccountManagerCallback<Bundle>() {

            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle bnd = null;
                try {
                    // getResult throws if the user cancels or authentication fails. The catch
                    // routes that exception to onFailure, and nothing is stored in that case.
                    bnd = future.getResult();
                    String userAccount = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
                    String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                    // getAuthToken and logout later read "pref_auth_token" from here instead of
                    // asking AccountManager again.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("pref_account_name", userAccount);
                    editor.putString("pref_auth_token", authToken);
                    editor.apply();
                    if (callback != null)
                    {
                        callback.onSuccess(userAccount, authToken);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred while logging in", e);
                    if (callback != null)
                    {
                        callback.onFailure(e);
                    }
                }
            }
        }, null);
    }

    public static void showLogoutDialog(final Context context, final LogoutCallback callback){
        // A stored one-time-password secret from TokenPersistence decides which dialog appears. In
        // the two-factor case the user is only told how sign-out works: logout is not called and
        // no callback runs.
        boolean userHasOTP = (new TokenPersistence(context)).get() != null;
        if (userHasOTP){
            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_sign_out_two_factor)
                    .setMessage(R.string.dialog_message_sign_out_two_factor_auth)
                    .setPositiveButton(R.string.understood, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.explain, new DialogInterface.OnClickListener() {
                        // The explain button opens a documentation page in an external browser.
                        // isElabInventory chooses which page.
                        public void onClick(DialogInterface dialog, int which) {
                            // Open Web-site in external browser.
                            if (ELabApplication.isElabInventory(context)) {
                                Uri uri = Uri.parse("https://www.docs-a.example/doc/?TwoStepVerification.html");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            } else {
                                Uri uri = Uri.parse("https://www.docs-b.example/doc/?TwoStepVerification.html");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }
        else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_sign_out)
                    .setMessage(context.getResources().getString(R.string.dialog_message_sign_out, context.getResources().getString(R.string.app_name)))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        // Only the positive button of the plain dialog signs out. onOK is reported
                        // after logout has finished its synchronous steps.
                        public void onClick(DialogInterface dialog, int which) {
                            logout(context);
                            if (callback != null)
                                callback.onOK();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null)
                                callback.onCancel();
                        }
                    }).show();
        }
    }

    /**
     * Order matters here. deleteGCMToken reads "pref_tokens", and resetAPIEndpoint reads the
     * original endpoint keys from default preferences. Both run before the clear calls below wipe
     * those files. The cached auth token is read for invalidation before the default preferences
     * are cleared.
     */
    private static void logout(Context context){
        deleteGCMToken(context);
        deleteFCMToken(context);

        AccountManager mAccountManager = AccountManager.get(context.getApplicationContext());
        // Yields an empty string when no token was cached, and that value is still passed to
        // invalidateAuthToken.
        String authToken = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_auth_token", "");
        mAccountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
        // Passing a null callback and handler means removal proceeds without any notification to
        // this method.
        mAccountManager.removeAccount(getAccount(context), null, null);
        clearDatabase(context);
        (new TokenPersistence(context)).delete();
        removeTemporaryFiles(context);
        // After this reset and the clear below, the original endpoint keys are gone. The next
        // saveNewAPIEndpoint then records the current Constants values as the new originals.
        resetAPIEndpoint(context);
        //Reset metadata
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        SharedPreferences.Editor tokenEditor = context.getSharedPreferences("pref_tokens", Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor notificationEditor = context.getSharedPreferences("pref_notifications", Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor protocolEditor = context.getSharedPreferences("pref_protocols", Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor unreadEditor = context.getSharedPreferences("pref_unread_notifications", Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor onboardingEditor = context.getSharedPreferences("pref_onboarding", Context.MODE_PRIVATE).edit();
        // Every editor is cleared first and then applied. Each apply writes to disk asynchronously
        // but updates the in-memory values at once.
        editor.clear();
        tokenEditor.clear();
        notificationEditor.clear();
        protocolEditor.clear();
        unreadEditor.clear();
        onboardingEditor.clear();
        editor.apply();
        tokenEditor.apply();
        notificationEditor.apply();
        protocolEditor.apply();
        unreadEditor.apply();
        onboardingEditor.apply();

        //Clear notifications
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, so cancelling is skipped in that case.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private static void removeTemporaryFiles(Context context){
        // Deletes the "temporary_files" folder inside the app's external Downloads directory
        // through FileUtils.
        FileUtils.deleteDirectory(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "temporary_files"));
    }

    /**
     * Acts only when a legacy "gcm_token" is stored. It first asks the server to drop the
     * registration, then deletes the local Firebase token for the sender ID chosen by
     * isElabInventory. Firebase deleteToken blocks the calling thread on network I/O. An
     * IOException from it is only logged.
     */
    public static void cleanUpGCMToken(final Context context){
        //Removes a legacy GCM token still stored on the device
        SharedPreferences prefs = context.getSharedPreferences("pref_tokens", Context.MODE_PRIVATE);
        String gcm_token = prefs.getString("gcm_token", "");
        if (!gcm_token.isEmpty()){
            deleteGCMToken(context);
            try {
                if (ELabApplication.isElabInventory(context)) {
                    FirebaseInstanceId.getInstance().deleteToken("YOUR_INVENTORY_GCM_SENDER_ID", "GCM");
                } else {
                    FirebaseInstanceId.getInstance().deleteToken("YOUR_JOURNAL_GCM_SENDER_ID", "GCM");
                }
            }
            catch (IOException exc){
                Log.e(TAG, "Error occurred while cleaing up GCM token", exc);
            }
        }
    }

    /**
     * Removes all periodic syncs associated with the account
     *
     * @param account the account whose syncs shall be removed
     */
    public static void removeAllPeriodicSyncs(Account account){

        // The framework identifies a periodic sync by account, authority and extras. Each sync
        // found under the ELabContract authority is therefore removed with its own extras bundle.
        // An account with no periodic syncs yields an empty list and nothing happens.
        List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(account, ELabContract.AUTHORITY);

        for (PeriodicSync periodicSync : periodicSyncs) {
            Log.i(TAG, "Removed a periodic sync (Occurred every " + periodicSync.period + " seconds)");
            ContentResolver.removePeriodicSync(account, ELabContract.AUTHORITY, periodicSync.extras);
        }
    }

    /**
     * commit writes synchronously, unlike the apply calls used elsewhere, so the value is on disk
     * when the method returns.
     */
    public static void setUserGroupID(Context context, int groupID){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("primaryGroupID", groupID);
        editor.commit();
        Log.i(TAG, "GroupID of user was updated");
    }

    public static void setUserSubGroupID(Context context, int subGroupID) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("primarySubGroupID", subGroupID);
        editor.commit();
        Log.i(TAG, "SubgroupID of user was updated");
    }

    public static void setDateFormat(Context context, String currentDateFormat){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Converts the incoming string to an ElabDateFormat and stores that enum's pattern.
        // getPreferredDateFormat then hands fromDateString a string produced by the enum itself.
        ElabDateFormat dateFormatEnum = ElabDateFormat.fromDateString(currentDateFormat);
        editor.putString("dateFormat", dateFormatEnum.toDateStringPattern());
        editor.commit();
        Log.i(TAG, "Date format of user was updated. New Date format is " + dateFormatEnum);
    }

    public static void setTimeFormat(Context context, String currentTimeFormat){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ElabTimeFormat timeFormatEnum = ElabTimeFormat.fromTimeString(currentTimeFormat);
        // Stores the pattern from toTimeStringPattern(true), which getPreferredTimeFormat parses
        // back with fromTimeString. The log line prints the raw input, not the converted value.
        editor.putString("timeFormat", timeFormatEnum.toTimeStringPattern(true));
        editor.commit();
        Log.i(TAG, "Time format of user was updated. New time format is " + currentTimeFormat);
    }

    public static ElabDateFormat getPreferredDateFormat(Context context){
        // Before any format is saved the key is missing, so fromDateString receives an empty
        // string. The result then depends entirely on how that method handles empty input.
        return  ElabDateFormat.fromDateString(PreferenceManager.getDefaultSharedPreferences(context).getString("dateFormat", ""));
    }

    public static ElabTimeFormat getPreferredTimeFormat(Context context){
        // Same round trip as the date format. An unsaved key passes an empty string to
        // fromTimeString.
        return ElabTimeFormat.fromTimeString(PreferenceManager.getDefaultSharedPreferences(context).getString("timeFormat", ""));
    }

    public static void saveNewAPIEndpoint(Context context, String newAPIAddress){
        if (!newAPIAddress.startsWith("http")){
            newAPIAddress = "https://" + newAPIAddress;
        }

        if (!newAPIAddress.endsWith("/")){
            newAPIAddress = newAPIAddress + "/";
        }

        String newAPIV1Endpoint = newAPIAddress + "api/v1/";
        String newAPIEndpoint = newAPIAddress + "API/api.ashx";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor pref = prefs.edit();
        pref.putString("pref_API_endpoint", newAPIEndpoint);
        pref.putString("pref_API_endpoint_v1", newAPIV1Endpoint);
        // When no alternate address is active, the current Constants values are saved as the
        // "original" endpoints before setNewAPIEndPoint overwrites them; resetAPIEndpoint later
        // restores from these keys, so this order must stay.
        if (!prefs.getBoolean("pref_API_endpoint_changed", false)) {
            pref.putString("pref_original_API_endpoint", Constants.EU_CLOUD_API_URL);
            pref.putString("pref_original_API_endpoint_v1", Constants.EU_CLOUD_API_V1_URL);
        }
        // Setting the flag here means a later change skips the block above and keeps the first
        // recorded originals.
        pref.putBoolean("pref_API_endpoint_changed", true);
        pref.apply();

        try {
            // apply has already updated the in-memory preferences, so setNewAPIEndPoint reads the
            // endpoints just built. Both are non-empty on this path.
            setNewAPIEndPoint(context);
            pref.apply();
        }
        catch (AlternateAPIAddressNotSetException e){
            //Revert the changed flag
            pref.putBoolean("pref_API_endpoint_changed", false);
            pref.apply();
            Log.w("ElabAccount: ", "Failed to set new API address");
        }
    }

    /**
     * Loads both endpoints from preferences and replaces the static Constants URLs. It then
     * rebuilds NetworkClient with the v1 URL, so later requests go to the new server.
     */
    public static void setNewAPIEndPoint(Context context) throws AlternateAPIAddressNotSetException {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String newAPIEndpoint = pref.getString("pref_API_endpoint", "");
        String newAPIV1Endpoint = pref.getString("pref_API_endpoint_v1", "");

        // Missing keys read as empty strings, so an absent value and an empty one both raise the
        // exception. The Constants values then stay unchanged.
        if (newAPIEndpoint.isEmpty() || newAPIV1Endpoint.isEmpty()){
            throw new AlternateAPIAddressNotSetException("No valid alternate API address was found");
        }

        //Set new endpoints
        Constants.EU_CLOUD_API_URL = newAPIEndpoint;
        Constants.EU_CLOUD_API_V1_URL = newAPIV1Endpoint;

        //Then, restart NetworkClient
        NetworkClient.restartWithNewURL(Constants.EU_CLOUD_API_V1_URL);
    }

    /**
     * Clears the changed flag and "pref_API_endpoint" but keeps "pref_API_endpoint_v1" and the
     * original keys. Constants and NetworkClient are restored only when both originals exist;
     * otherwise the current addresses remain in use.
     */
    public static void resetAPIEndpoint(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = pref.edit();
        editor.remove("pref_API_endpoint");
        editor.putBoolean("pref_API_endpoint_changed", false);
        editor.apply();

        // apply has already updated memory, and this editor never touched the original keys, so
        // these reads see the values stored by saveNewAPIEndpoint.
        String originalEndpoint = pref.getString("pref_original_API_endpoint", "");
        String originalV1Endpoint = pref.getString("pref_original_API_endpoint_v1", "");

        //If these are present, the original endpoint is valid
        if (!originalEndpoint.isEmpty() && !originalV1Endpoint.isEmpty()){
            Constants.EU_CLOUD_API_URL = originalEndpoint;
            Constants.EU_CLOUD_API_V1_URL = originalV1Endpoint;
            NetworkClient.restartWithNewURL(Constants.EU_CLOUD_API_V1_URL);
        }
    }

    /**
     * Returns at once when no legacy token is stored. Otherwise it asks the server to delete the
     * registration for the app variant chosen by isElabInventory. The request uses
     * "pref_instance_ID" from "pref_tokens", or "0" when that key is absent. The handler only logs
     * the outcome, so a failure does not stop logout.
     */
    private static void deleteGCMToken(final Context context) {
        //Legacy GCM token
        final SharedPreferences prefs = context.getSharedPreferences("pref_tokens", Context.MODE_PRIVATE);
        String gcm_token = prefs.getString("gcm_token", "");
        if (gcm_token.isEmpty()) //No token -> nothing to perform
            return;
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler(){
            // Only status 200 or 204 counts as deleted and is logged. Any other success code
            // passes silently.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // If success
                if (statusCode == 200 || statusCode == 204) {
                    // Token successfully deleted
                    Log.i(getClass().getName(), "GCM registration token deleted from remote API");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject obj) {
                // If failure
                Log.w(getClass().getName(), "Failed to unregister GCM registration token from remote API");
            }
        };
        ELabRestClient.deleteRemoteGCMToken(context, (ELabApplication.isElabInventory(context)) ? "elabinventory" : "ixrevio",
                prefs.getString("pref_instance_ID", "0"), handler);
    }

    /**
     * Unlike deleteGCMToken, this always sends a request, identified by the current Firebase
     * instance ID, through the same deleteRemoteGCMToken call. The handler only logs the outcome.
     */
    private static void deleteFCMToken(Context context){
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                // If success
                if (statusCode == 200 || statusCode == 204) {
                    // Token successfully deleted
                    Log.i(getClass().getName(), "FCM registration token deleted from remote API");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject obj) {
                // If failure
                Log.w(getClass().getName(), "Failed to unregister GCM registration token from remote API");
            }
        };
        ELabRestClient.deleteRemoteGCMToken(context, (ELabApplication.isElabInventory(context)) ? "elabinventory" : "ixrevio",
                FirebaseInstanceId.getInstance().getId(), handler);
    }

    /**
     * Returns the token cached by login, or an empty string when none is stored. checkToken
     * invalidates only the AccountManager copy, so this value can outlive an invalid token.
     */
    public static String getAuthToken(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_auth_token", "");
    }

    /**
     * Returns the first account of ACCOUNT_TYPE. It returns null when there is none or when a
     * SecurityException denies access.
     */
    public static Account getAccount(Context context) {
        final AccountManager mAccountManager = AccountManager.get(context.getApplicationContext());
        try {
            Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length > 0) {
                return accounts[0];
            }
        }
        catch (SecurityException exc){
            // No access to the accounts: treated as no account
        }

        return null;
    }

    /**
     * Validates the token currently cached in AccountManager against the server. With no account,
     * onTokenInvalid is called directly on the caller's thread. Server outcomes are posted to the
     * main thread instead.
     */
    public static void checkToken(final Context context, final CheckTokenCallback callback) {
        final Account account = getAccount(context);
        if (account == null) {
            callback.onTokenInvalid();
            return;
        }

        final AccountManager accountMgr = AccountManager.get(context.getApplicationContext());
        // peekAuthToken returns the cached token without prompting the user. It may be null, and
        // that is sent to the server as it stands.
        final String token = accountMgr.peekAuthToken(account, AUTH_TOKEN_TYPE);
        ELabRestClient.checkToken(token, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Throws JSONException when "tokenValid" is missing or not a boolean, which is
                    // handled below. A true value ends the method with no callback.
                    final boolean tokenValid = response.getBoolean("tokenValid");
                    if (!tokenValid) {
                        //Invalidate the token
                        accountMgr.invalidateAuthToken(ACCOUNT_TYPE, token);
                        //Then, notify the caller on the main thread
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        // Posting through a main-looper Handler makes the callback run on the main
                        // thread, whatever thread delivered the response.
                        uiHandler.post(new Runnable(){
                            @Override
                            public void run(){
                                callback.onTokenInvalid();
                            }
                        });
                    }
                } catch (JSONException e) {
                    //The server response lacks a valid "tokenValid" field
                    Log.e(getClass().getName(), "JSONException occurred while validating token: " + e.getMessage());
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable(){
                        @Override
                        public void run(){
                            callback.onUnsatisfactoryServerResponse();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Status codes 400 to 499 are treated as a rejected token
                if (statusCode >= 400 && statusCode < 500) {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable(){
                        @Override
                        public void run(){
                            callback.onTokenInvalid();
                        }
                    });
                }
                // Any other failure leaves the user logged in
                else {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable(){
                        @Override
                        public void run(){
                            callback.onUnsatisfactoryServerResponse();
                        }
                    });
                }

            }
        });
    }

    /**
     * Joins each request's toString with a trailing ";", so requests A and B give "A;B;" under
     * "pref_sync_requests". No requests give an empty string. Every sync is expedited, and
     * activeSync decides whether it is flagged as manual. With no account nothing is requested.
     */
    public static void triggerImmediateSync (Context context, boolean activeSync, ElabSyncRequest... requests){
        Account account = getAccount(context);
        if (account != null) {
            Bundle bundle = new Bundle();
            StringBuilder sb = new StringBuilder();
            for (ElabSyncRequest request : requests){
                sb.append(request.toString());
                sb.append(";");
            }
            bundle.putString("pref_sync_requests", sb.toString());
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, activeSync);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, ELabContract.AUTHORITY, bundle);
        }
    }

    /**
     * Null selection arguments delete every row of the six provider tables. The content provider
     * behind each URI carries out the actual deletion.
     */
    public static void clearDatabase(final Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(ELabContract.Note.getContentUri(), null, null);
        cr.delete(ELabContract.Picture.getContentUri(), null, null);
        cr.delete(ELabContract.ScannedBarcode.getContentUri(), null, null);
        cr.delete(ELabContract.ELabNotification.getContentUri(), null, null);
        cr.delete(ELabContract.RecentAction.getContentUri(), null, null);
        cr.delete(ELabContract.Protocol.getContentUri(), null, null);
    }

}
