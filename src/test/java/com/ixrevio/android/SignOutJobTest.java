/*
 * Drives sign-out end to end in a Robolectric app whose account is served by the AccountHost
 * shadow. signedIn gives each test a signed-in MainActivity whose queue of started activities is
 * already emptied, so a later getNextStartedActivity sees only what sign-out starts. answerSignOut
 * taps the More list's sign-out button, answers the confirmation dialog with the given button and
 * runs the main looper until the posted work is done. The tests cover a confirmed sign-out, a
 * start whose user-details request fails, a start with the details already held, and a sign-out
 * attempt while an authenticator token is saved.
 */
package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.authenticator.Token;
import com.ixrevio.android.authenticator.TokenPersistence;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Sign-out from the More list: the account, the local data and the settings go, and the login screen returns. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class SignOutJobTest {

    /**
     * Every intent started during sign-in is popped and dropped, so the LoginActivity check and
     * the null check further down read only what sign-out itself starts.
     */
    private static MainActivity signedIn(AppSession session) throws Exception {
        MainActivity main = session.signIn();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the intro, for another test
        }
        return main;
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE; the idle afterwards runs what
     * the dialog's handler posts, so callers can assert right away.
     */
    private static void answerSignOut(MainActivity main, int button) {
        MoreJobTest.openMore(main).getView().findViewById(R.id.signout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signOutClearsAccountDataAndSettingsAndReturnsToLogin() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = signedIn(session);
            // A note row and an onboarding flag are written first so the asserts below show that
            // sign-out empties both the content provider and a separate preferences file.
            ContentValues note = new ContentValues();
            note.put("title", "bench notes");
            session.app.getContentResolver().insert(ELabContract.Note.getContentUri(), note);
            session.app.getSharedPreferences("pref_onboarding", Context.MODE_PRIVATE).edit()
                    .putBoolean("pref_onboarding_saw_welcome", true).apply();

            answerSignOut(main, DialogInterface.BUTTON_POSITIVE);

            assertNull(ELabAccount.getAccount(session.app));
            // The token reads back as an empty string, not null, once the account is gone.
            assertEquals("", ELabAccount.getAuthToken(session.app));
            assertFalse(PreferenceManager.getDefaultSharedPreferences(session.app).contains("fullName"));
            // The whole pref_onboarding file must be empty, not only the one key written above.
            assertTrue(session.app.getSharedPreferences("pref_onboarding", Context.MODE_PRIVATE).getAll().isEmpty());
            try (Cursor notes = session.app.getContentResolver().query(ELabContract.Note.getContentUri(),
                    null, null, null, null)) {
                assertEquals(0, notes.getCount());
            }
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void aSignOutFromTheHomeTabShowsTheHomeTabAgain() throws Exception {
        try (AppSession session = new AppSession()) {
            signedIn(session);
            // the server no longer takes the stored token: the user details asked for at start fail, which signs out
            PreferenceManager.getDefaultSharedPreferences(session.app).edit().putString("pref_auth_token", "expired-token").apply();
            MainActivity main = (MainActivity) Host.start(
                    session.app.getPackageManager().getLaunchIntentForPackage(session.app.getPackageName()));
            String failed = main.getString(R.string.error_message_unexpected_error);
            AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && failed.contentEquals(
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));

            // After that failure's sign-out the main container still holds RecentActivityFragment.
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                    instanceof RecentActivityFragment);
        }
    }

    @Test
    public void aStartFillsInTheUserDetailsOnce() throws Exception {
        try (AppSession session = new AppSession()) {
            signedIn(session);
            session.launch();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(session.app);
            // primarySubGroupID reaching 11 marks the first start's details as stored; only then
            // is the token spoiled.
            AppSession.waitFor(() -> prefs.getInt("primarySubGroupID", 0) == 11);
            // every detail is held: the next start asks no more, so a token the server refuses signs nobody out
            prefs.edit().putString("pref_auth_token", "expired-token").apply();
            session.launch();
            // No event marks that nothing happened, so the test waits a fixed 1.5 s before
            // checking that the account is still there.
            long settle = System.currentTimeMillis() + 1500;
            AppSession.waitFor(() -> System.currentTimeMillis() > settle);
            assertNotNull(ELabAccount.getAccount(session.app));
        }
    }

    @Test
    public void withAnAuthenticatorTokenTheDialogOnlyExplains() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = signedIn(session);
            // Saving a TOTP token is the only difference from the first test, and it makes the
            // positive button leave account, token and activity stack as they were.
            new TokenPersistence(session.app).save(new Token("otpauth://totp/Lab:amara?secret=JBFHX9CSUMMI2IFV"));

            answerSignOut(main, DialogInterface.BUTTON_POSITIVE);

            assertNotNull(ELabAccount.getAccount(session.app));
            assertEquals(AppSession.TOKEN, ELabAccount.getAuthToken(session.app));
            // Null means sign-out started no activity at all.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }
}
