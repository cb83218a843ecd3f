/*
 * Stands in for the system in AccountManager.getAuthTokenByFeatures when the app runs under
 * Robolectric. With no account of the type, the app's authenticator is bound and asked to add one.
 * A Result serves both as the authenticator's response and as the caller's future. Any activity
 * the authenticator asks for is started, and the final bundle or error reaches the callback only
 * when the main looper is run.
 */
package com.ixrevio.android.host;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.ixrevio.android.account.AuthenticationService;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * The host's part of AccountManager.getAuthTokenByFeatures, which Robolectric's AccountManager leaves out.
 * As the system does: with an account of the type, its token; with none, the app's authenticator, bound
 * through its AuthenticationService, adds one, and the activity it returns is started. The bundle its
 * response finally carries reaches the caller's callback.
 */
@Implements(AccountManager.class)
public class AccountHost extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // If several accounts of the type exist, only the first one is used, and the features are
        // not checked.
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) {
            // ShadowAccountManager's own getAuthToken answers here, so the authenticator is never
            // bound.
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        Result result = new Result(activity, callback);
        // the caller here is the system, which holds the permission the authenticator's binder asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The service's onBind binder is wrapped as the authenticator interface, so addAccount is
        // called as the system would call it.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .setupService(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        try {
            // The authenticator may answer inside this call or later, through the same Result.
            authenticator.addAccount(result, accountType, authTokenType, features, addAccountOptions);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        // The returned future may not be done yet: isDone stays false until a final bundle or an
        // error arrives.
        return result;
    }

    /** The response the authenticator and its activity answer, and the future the caller reads. */
    static class Result extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private Bundle bundle;
        private String error;

        Result(Activity activity, AccountManagerCallback<Bundle> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(Bundle value) {
            // A bundle holding KEY_INTENT asks for UI rather than giving an answer: the activity
            // is started from the caller's activity, and the future stays open.
            Intent intent = value.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null) {
                activity.startActivity(intent);
                return;
            }
            bundle = value;
            // The callback is posted to the main looper rather than run inside the binder call, so
            // it runs only when that looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> callback.run(this));
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // For example, code 4 with "canceled" becomes "4: canceled", the message getResult
            // throws.
            error = code + ": " + message;
            new Handler(Looper.getMainLooper()).post(() -> callback.run(this));
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            // This never blocks: before any answer, both fields are null and it throws at once.
            if (bundle == null) {
                throw new AuthenticatorException(error);
            }
            return bundle;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            // The timeout is ignored, so this behaves exactly like getResult().
            return getResult();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported; the request keeps running.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return bundle != null || error != null;
        }
    }
}
