/*
 * Runs the login screen: it hosts the text login fragment first and swaps in the barcode login
 * fragment on request, with back-stack navigation between them. Both fragments report success
 * through their listener interfaces, and both paths lead into onLoginSuccess. That method
 * registers the account and its token with AccountManager, first replacing a stored account whose
 * name differs. It then sets up periodic and immediate syncing and returns the account details to
 * the authenticator response and to the caller. currentFragmentTag is saved across recreation so
 * the restored fragment is reused rather than duplicated.
 */
package com.ixrevio.android.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixrevio.android.AccountAuthenticatorAppCompatActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.enums.ElabSyncRequest;
import com.ixrevio.android.util.NetUtils;

public class LoginActivity extends AccountAuthenticatorAppCompatActivity implements LoginWithTextFragment.LoginListener, LoginWithBarcodeFragment.Listener {

    public static final String KEY_ACCOUNT_TYPE = "accountType";
    public static final String KEY_AUTH_TOKEN_TYPE = "authTokenType";
    /**
     * Tag of the fragment to show when the activity starts; it is the fragment's class name, the
     * same key the lookups by tag use.
     */
    private String currentFragmentTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState != null) {
            // Restoring the tag lets startLoginFragment find the fragment the FragmentManager
            // brought back, instead of adding a second text login fragment on top of it.
            currentFragmentTag = savedInstanceState.getString("previous_fragment");
        }
        startLoginFragment();
    }

    @Override
    public void onBackPressed() {
        // An empty back stack means the text fragment is showing, so back cancels the whole login;
        // otherwise popping returns from the barcode fragment with its reverse slide animation.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onTextLoginSuccess(String email, String authToken) {
        onLoginSuccess(email, authToken);
    }

    /**
     * Starts the login fragment which is the start point for this activity
     */
    public void startLoginFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
        // When no fragment carries the current tag, as on a first launch, a new text login
        // fragment is added and its class name becomes the tag.
        if (currentFragment == null) {
            LoginWithTextFragment loginFrag = new LoginWithTextFragment();
            currentFragmentTag = loginFrag.getClass().getName();
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.framelayout_login_container, loginFrag, loginFrag.getClass().getName()).commit();
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A restored fragment is put back into the container under its class name, so later
            // lookups by class name still find it.
            fragmentTransaction.replace(R.id.framelayout_login_container, currentFragment, currentFragment.getClass().getName()).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("previous_fragment", currentFragmentTag);
    }

    @Override
    public void onRequestBarcodeLogin() {
        // An instance already in the FragmentManager is reused; only a newly created one updates
        // currentFragmentTag.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(LoginWithBarcodeFragment.class.getName());
        if (frag == null) {
            frag = new LoginWithBarcodeFragment();
            currentFragmentTag = frag.getClass().getName();
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The four animations cover entering and leaving here and the reverse pair when the back
        // stack is popped; addToBackStack is what lets onBackPressed return to the previous
        // fragment.
        fragmentTransaction.setCustomAnimations(R.anim.slide_enter_right, R.anim.slide_exit_left, R.anim.slide_enter_left, R.anim.slide_exit_right)
                .addToBackStack(this.getClass().getName())
                .replace(R.id.framelayout_login_container, frag, frag.getClass().getName())
                .commit();
    }

    /**
     * Shows the text login fragment, reusing an existing instance if there is one
     */
    public void requestTextLoginFragment() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(LoginWithTextFragment.class.getName());
        if (frag == null) {
            frag = new LoginWithTextFragment();
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only enter and exit animations are given here, so popping this transaction uses no
        // custom animation.
        fragmentTransaction.setCustomAnimations(R.anim.slide_enter_left, R.anim.slide_exit_right)
                .addToBackStack(this.getClass().getName())
                .replace(R.id.framelayout_login_container,
                        frag)
                .commit();
    }

    @Override
    public void onBarcodeLoginSuccess(String email, String authToken) {
        onLoginSuccess(email, authToken);
    }

    /**
     * Shared end of both login paths: the email becomes the account name, and the caller's intent
     * extras supply the account type and token type.
     */
    private void onLoginSuccess(String email, String authToken) {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        String accountType = getIntent().getStringExtra(KEY_ACCOUNT_TYPE);
        String authTokenType = getIntent().getStringExtra(KEY_AUTH_TOKEN_TYPE);
        if (authTokenType == null) {
            // Used when the caller did not pass a token type extra.
            authTokenType = "eLab_API";
        }
        final Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        res.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);

        // A stored account with a different name belongs to another user, so local data is cleared
        // and that account removed before the new one is added; the same email keeps the existing
        // data.
        Account oldAccount = ELabAccount.getAccount(getApplicationContext());
        if (oldAccount != null) {
            String oldName = oldAccount.name;
            if (!oldName.equals(email)) {
                ELabAccount.clearDatabase(this);
                accountManager.removeAccount(oldAccount, null, null);
            }
        }

        Account newAccount = new Account(email, accountType);
        // AccountManager returns false here if the account already exists, which leaves it in
        // place while the token below is still updated.
        accountManager.addAccountExplicitly(newAccount, null, null);
        accountManager.setAuthToken(newAccount, authTokenType, authToken);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean auto_sync = prefs.getBoolean("pref_auto_sync", true);
        String syncFrequencyMinutes = prefs.getString("pref_sync_freq", "60");
        // The preference holds minutes and addPeriodicSync takes seconds, so the default "60"
        // gives 3600; a non-numeric value would throw NumberFormatException.
        int sync_frequency = 60 * Integer.parseInt(syncFrequencyMinutes); // minutes in seconds

        // The account must be marked syncable for the authority before automatic or periodic syncs
        // run for it.
        ContentResolver.setIsSyncable(newAccount, ELabContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(newAccount, ELabContract.AUTHORITY, auto_sync);

        if (auto_sync) {
            Bundle params = new Bundle();
            // Every sync request name is joined with a trailing separator, so two values A and B
            // give "A;B;".
            StringBuilder pref_sync_requests = new StringBuilder();
            for (ElabSyncRequest req : ElabSyncRequest.values()) {
                pref_sync_requests.append(req.toString()).append(";");
            }
            params.putString("pref_sync_requests", pref_sync_requests.toString());
            ContentResolver.addPeriodicSync(newAccount,
                    ELabContract.AUTHORITY, params, sync_frequency);
        }

        // Hands the result bundle to the account authenticator response that started this
        // activity.
        setAccountAuthenticatorResult(res.getExtras());

        // With no network only the periodic sync (if enabled) is set up; the immediate full sync
        // runs only when a connection is available.
        if (NetUtils.isNetworkAvailable(this)) {
            ELabAccount.triggerImmediateSync(this, true, ElabSyncRequest.values());
        }

        setResult(RESULT_OK, res);
        finish();
    }
}
