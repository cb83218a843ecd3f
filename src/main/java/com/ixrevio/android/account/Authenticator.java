/*
 * Implements the Android account authenticator for a single eLab account. addAccount returns a
 * LoginActivity intent when no account exists. Otherwise it returns error code 6 with a message
 * and posts a toast. getAuthToken answers from AccountManager's cached token for the requested
 * type and returns the same kind of login intent when none is cached. hasFeatures always reports
 * false, and the remaining operations return null.
 */
package com.ixrevio.android.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixrevio.android.R;
import com.ixrevio.android.login.LoginActivity;

/**
 * This class is an implementation of AbstractAccountAuthenticator
 * for eLab
 *
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Bound to the looper of the thread that constructs the authenticator, so the toast in
     * addAccount is shown on that thread rather than the calling one.
     */
    private final Handler handler = new Handler();


    private Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }


    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {

        final Bundle result = new Bundle();

        // Only one account is allowed, so any existing account blocks the add.
        Account account = ELabAccount.getAccount(context);

        if (account == null) {
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("accountType", accountType);
            intent.putExtra("authTokenType", authTokenType);
            // Passing the response lets the login screen deliver its result to the caller waiting
            // on AccountManager.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        } else {
            // The numeric code and message are returned in place of an intent, so the system
            // starts no login screen.
            result.putInt(AccountManager.KEY_ERROR_CODE, 6);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.error_one_account_only));

            // Alert the User that another account can not be added
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.error_one_account_only, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return result;
    }


    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
        final AccountManager am = AccountManager.get(context);

        // Reads only the token cached in AccountManager; no server request is made here.
        String authToken = am.peekAuthToken(account, authTokenType);

        // Lets give another try to authenticate the user
        if (TextUtils.isEmpty(authToken)) {
            // An empty or missing cached token sends the caller to log in again with the same
            // account type and token type.
            final Intent loginIntent = new Intent(context, LoginActivity.class);
            loginIntent.putExtra("accountType", account.type);
            loginIntent.putExtra("authTokenType", authTokenType);
            loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, loginIntent);
            return bundle;
        }

        // An AuthToken of this type is already stored
        final Bundle result = new Bundle();
        // Account name, type and token together form the standard successful getAuthToken result.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }


    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse responce, Account account,
            String[] features) {
        final Bundle result = new Bundle();
        // No feature is ever reported as supported.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }


    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }


    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }


    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

}
