package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.ixrevio.android.authenticator.Token;
import com.ixrevio.android.authenticator.TokenPersistence;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.net.firebase.ELabFirebaseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A login push opens the approval screen; its code approves the login, a code the server does not take is refused. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class TwoFactorApprovalJobTest {

    @Test
    public void approvalIsAcceptedWithTheRightCodeAndRefusedWithAWrongOne() throws Exception {
        try (AppSession session = new AppSession()) {
            session.signIn();
            // the app's next start fills in the user's details (its userID among them)
            session.launch();
            AppSession.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(session.app).getInt("userID", -1) == 1);

            // The authenticator holds the user's token: the code it shows is the one the server expects.
            authenticatorHolds(session, "JBSWY3DPEHPK3PXP");
            TwoFactorApprovalActivity approval = loginRequest(session);
            assertEquals(AppSession.EMAIL, ((TextView) approval.findViewById(R.id.textview_2fa_username)).getText().toString());
            assertTrue(((TextView) approval.findViewById(R.id.textview_auth_code)).getText().toString().matches("\\d{6}"));
            approval.findViewById(R.id.view_approve_auth).performClick();
            AppSession.waitFor(approval::isFinishing);

            // A token of another secret shows a code the server refuses.
            authenticatorHolds(session, "KRUGS4ZANFZSAYJA");
            TwoFactorApprovalActivity refused = loginRequest(session);
            refused.findViewById(R.id.view_approve_auth).performClick();
            AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(session.app.getString(R.string.error_message_generic_server_refused),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppSession.waitFor(refused::isFinishing);
        }
    }

    /** As the authenticator screen saves a scanned token. */
    private static void authenticatorHolds(AppSession session, String secret) throws Exception {
        new TokenPersistence(session.app).save(new Token("otpauth://totp/Lab:" + AppSession.EMAIL + "?secret=" + secret));
        PreferenceManager.getDefaultSharedPreferences(session.app).edit().putBoolean("pref_two_factor_auth", true).apply();
    }

    /** Google's push service hands the app the server's login request; the screen the app starts for it. */
    private static TwoFactorApprovalActivity loginRequest(AppSession session) throws Exception {
        Bundle data = new Bundle();
        data.putString("scope", "auth");
        data.putString("message", "Login from a new computer");
        Robolectric.buildService(ELabFirebaseListener.class).create().get().onMessageReceived(new RemoteMessage(data));
        Intent started = shadowOf(session.app).getNextStartedActivity();
        TwoFactorApprovalActivity screen = (TwoFactorApprovalActivity) Host.start(started);
        AppSession.waitFor(() -> !"-".equals(((TextView) screen.findViewById(R.id.textview_auth_code)).getText().toString()));
        return screen;
    }
}
