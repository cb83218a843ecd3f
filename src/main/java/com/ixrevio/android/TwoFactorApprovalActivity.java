/*
 * Shows the stored authenticator token's current code with a 60-second countdown so the user can
 * approve or deny a pending login attempt. ViewUpdater refreshes the code on the root view every
 * 100 ms, and timerRunnable redraws the countdown ring every 500 ms on the handler. The countdown
 * start time survives pause and resume: onPause writes it to a shared preference and onResume
 * reads it back. Deny, back, timeout and server replies all run cleanUp before the screen closes.
 * Approval posts the shown code, the stored user ID, an auth token and the remember choice to the
 * server.
 */
package com.ixrevio.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.authenticator.Token;
import com.ixrevio.android.authenticator.TokenCode;
import com.ixrevio.android.authenticator.TokenPersistence;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Two-factor authentication login attempt approval activity.
 */

public class TwoFactorApprovalActivity extends AppCompatActivity {

    /**
     * Auth-token type used to look up a cached token in AccountManager when ELabAccount supplies
     * none.
     */
    static final String AUTH_TOKEN_TYPE = "eLab_API";
    Token mToken;
    TokenPersistence mPersistence;
    ViewUpdater mUpdater;

    TextView mTokenTextView;
    CircleProgressView mProgressView;
    LinearLayout denyAuthView;
    LinearLayout approveAuthView;
    SwitchCompat mRememberSwitch;
    String authToken;

    /**
     * Total window, in milliseconds, the user has to act before the screen closes itself.
     */
    static final long STANDARD_AUTHENTICATE_TIMEOUT = 60 * 1000;  // 60 seconds

    RelativeLayout mRootView;
    /**
     * Wall-clock start of the countdown; -1 means not started, and onResume then starts it at the
     * current time.
     */
    long timerStartTimeInMillis = -1;
    /**
     * Set by cleanUp and never reset here; once true, timerRunnable stops re-posting itself after
     * its current run.
     */
    boolean canceled = false;

    Handler handler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Remaining time is the window minus the time elapsed since start; e.g. started 15 s
            // ago gives 60000 - 15000 = 45000 ms.
            long millis = STANDARD_AUTHENTICATE_TIMEOUT - (System.currentTimeMillis() - timerStartTimeInMillis);
            updateTimer(millis);
            if (!canceled) {
                handler.postDelayed(this, 500);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // FLAG_SECURE keeps the window contents, including the code on screen, out of screenshots
        // and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);


        handler = new Handler();
        setContentView(R.layout.activity_two_factor_approval);

        Toolbar mToolbar = findViewById(R.id.toolbar_2fa_approval);
        String title = getString(R.string.toolbar_title_2fa_login, getString(R.string.app_name));
        mToolbar.setTitle(title);

        TextView mUserNameView = findViewById(R.id.textview_2fa_username);
        Account account = ELabAccount.getAccount(this);
        if (account != null) {
            mUserNameView.setText(account.name);
        }
        mRootView = findViewById(R.id.activity_two_factor_approval);
        mTokenTextView = findViewById(R.id.textview_auth_code);
        mProgressView = findViewById(R.id.circleProgressView_auth);
        // Text mode lets the ring show the mm:ss string set in updateTimer instead of its numeric
        // value.
        mProgressView.setTextMode(TextMode.TEXT);
        // A maximum of 100 makes the value set in updateTimer a percentage.
        mProgressView.setMaxValue(100f);

        denyAuthView = findViewById(R.id.view_deny_auth);
        denyAuthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Denying only closes the screen; no request is sent to the server.
                cleanUp();
                finish();
            }
        });

        approveAuthView = findViewById(R.id.view_approve_auth);
        approveAuthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approveLoginAttempt();
            }
        });
        mRememberSwitch = findViewById(R.id.switch_2FA_remember_computer);

        mUpdater = new ViewUpdater();
        mPersistence  = new TokenPersistence(this);
        // mToken is null if nothing is stored, and onResume then skips the code updater.
        mToken  = mPersistence.get();
    }


    /**
     * Redraws the countdown text and ring from the remaining milliseconds; a negative value runs
     * cleanUp and finish, and the drawing below still runs for that call.
     */
    private void updateTimer(long millis) {
        if (millis < 0) {
            cleanUp();
            finish();
        }
        // E.g. 45000 ms gives 0 minutes and 45 - 0 = 45 seconds, shown as "00:45".
        String countDownText = String.format(Locale.getDefault(), "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        // Despite its name this holds elapsed time, so the ring fills as time runs out: 45000 ms
        // remaining means 15000 elapsed, giving 25.
        double percentRemaining = STANDARD_AUTHENTICATE_TIMEOUT - millis;
        mProgressView.setText(countDownText);
        mProgressView.setValue((float)(percentRemaining / STANDARD_AUTHENTICATE_TIMEOUT * 100));
    }

    @Override
    public void onResume() {
        super.onResume();
        // ViewUpdater dereferences mToken, so it starts only when a token was loaded.
        if (mToken != null) {
            mUpdater.start();
        }

        // Set start/restart time
        // Retrieve this from prefs in case onPause/onResume gets triggered
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reading the saved start keeps the countdown continuous across pause and resume instead
        // of restarting at 60 seconds.
        timerStartTimeInMillis = prefs.getLong("pref_current_time_in_millis", -1);
        if (timerStartTimeInMillis == -1) {
            timerStartTimeInMillis = System.currentTimeMillis();
        }
        // A zero delay draws the first countdown frame at once; the runnable then schedules
        // itself.
        handler.postDelayed(timerRunnable, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Could have been paused because screen turned off
        // Or app drops into background
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // After cleanUp this stores -1, which onResume reads as no saved start.
        editor.putLong("pref_current_time_in_millis", timerStartTimeInMillis);
        editor.apply();
        // Codes stop refreshing while paused; the countdown loop keeps running until onStop.
        mUpdater.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown loop; the next onResume posts it again.
        handler.removeCallbacks(timerRunnable);
    }

    private void approveLoginAttempt() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is sent if no user ID was stored.
        int userID  = prefs.getInt("userID", -1);
        // The code sent is whatever the view shows at tap time, not a code freshly generated from
        // the token.
        String tokenString = mTokenTextView.getText().toString();
        authToken = ELabAccount.getAuthToken(this);
        // When ELabAccount has no token, the AccountManager's cached token of type AUTH_TOKEN_TYPE
        // is used instead.
        if (authToken == null || authToken.isEmpty()) {
            Account account = ELabAccount.getAccount(this);
            AccountManager mAccountManager = AccountManager.get(this);
            authToken = mAccountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
        }

        boolean rememberTrust = mRememberSwitch.isChecked();

        ELabRestClient.approveTwoFactorLogin(this, authToken, userID, tokenString, rememberTrust, new CustomJsonHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                cleanUp();
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Runs first, so both update loops stop whatever happens to the screen next.
                cleanUp();
                // On a client error, show a failure dialog that closes the activity
                if (statusCode >= 400 && statusCode < 500) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),
                            getResources().getString(R.string.error_message_generic_server_refused));
                } else {
                    // Other statuses go to the shared handler's default failure handling; this
                    // callback does not call finish for them.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        cleanUp();
        finish();
    }


    /**
     * Marks the screen canceled, stops both loops and clears the saved start, both in preferences
     * and in memory.
     */
    public void cleanUp() {
        canceled = true;
        mUpdater.stop();
        handler.removeCallbacks(timerRunnable);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("pref_current_time_in_millis");
        editor.apply();
        timerStartTimeInMillis = -1;
    }

    private void showFailureDialog(String title, String message) {
        AlertDialog failureDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The activity closes only once the user dismisses the dialog.
                    public void onClick(DialogInterface errorDialog, int id) {
                        errorDialog.dismiss();
                        finish();
                    }
                })
                .create();
        failureDialog.show();
    }


    private class ViewUpdater implements Runnable {
        /**
         * Codes from the last generation; null forces a new generation on the next run.
         */
        TokenCode tokenCode;


        protected void start() {
            mRootView.post(this);
        }

        void stop() {
            mRootView.removeCallbacks(this);
            // Dropping the cached codes makes the next start generate fresh ones, and "-" is shown
            // in the meantime.
            tokenCode = null;
            mTokenTextView.setText("-");
        }

        @Override
        public void run() {
            // A null current code, whether there are no cached codes or getCurrentCode returned
            // null, triggers a new generateCodes call.
            String code = tokenCode == null ? null : tokenCode.getCurrentCode();
            if (code == null) {
                tokenCode = mToken.generateCodes();
                // The token is saved after every call to generateCodes.
                mPersistence.save(mToken);
                code = tokenCode.getCurrentCode();
            }
            mTokenTextView.setText(code);

            // Polls again every 100 ms until stop removes the callback.
            mRootView.postDelayed(this, 100);
        }
    }

}
