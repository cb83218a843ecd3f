/*
 * Tests sign-in from a cold app start against the session's test server, both by the e-mail form
 * and by a scanned QR code that carries the server address and a token. Before each test,
 * reachLoginScreen launches the app as the launcher would and follows MainActivity to the
 * LoginActivity it opens. The tests drive that screen's views and then read the stored account,
 * token and preferences. The screen's work answers asynchronously, so the tests poll with
 * AppSession.waitFor or wait a fixed 1500 ms.
 */
package com.ixrevio.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.RecentActivityFragment;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import com.ixrevio.android.ScanDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Logging in from the app's start: with e-mail and password, and by a login QR code. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class LoginJobTest {
    /**
     * Owns the Application under test and the test server, whose port the QR tests put into the
     * scanned code.
     */
    private AppSession session;
    private Application app;
    private MainActivity main;
    private LoginActivity login;

    @Before
    public void reachLoginScreen() throws Exception {
        // A new session for every test; close() ends it after each test, including one that fails.
        session = new AppSession();
        app = session.app;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = (MainActivity) Host.start(launch);
        // The cast only holds if MainActivity, with no one logged in, starts LoginActivity as the
        // next activity; otherwise this throws ClassCastException before any test runs.
        login = (LoginActivity) Host.follow(main);
    }

    @After
    public void close() {
        session.close();
    }

    private void signInWith(String email, String password) {
        ((EditText) login.findViewById(R.id.emailTxt)).setText(email);
        ((EditText) login.findViewById(R.id.passwordTxt)).setText(password);
        // The field checks run inside this click: the form test reads the fields' errors right
        // after it, with no wait.
        login.findViewById(R.id.button_login_button).performClick();
    }

    /** The account, the token checked by MainActivity, the user in the preferences, the Recent tab. */
    private void assertLoggedIn(String token) {
        // pref_logged_in is polled first, because the login answer arrives asynchronously; a false
        // default keeps the wait going while the key is absent.
        AppSession.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_logged_in", false));
        // A fixed pause rather than a condition: without it the asserts below could pass before
        // MainActivity's token check has answered and possibly finished it.
        long settle = System.currentTimeMillis() + 1500; // MainActivity's checkToken is answered meanwhile
        AppSession.waitFor(() -> System.currentTimeMillis() > settle);
        Account account = ELabAccount.getAccount(app);
        assertEquals(AppSession.EMAIL, account.name);
        assertEquals(token, AccountManager.get(app).peekAuthToken(account, ELabAccount.AUTH_TOKEN_TYPE));
        assertEquals(token, ELabAccount.getAuthToken(app));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The defaults 0 and "" make a missing key fail, as no expected value equals them.
        assertEquals(1, prefs.getInt("userID", 0));
        assertEquals(10, prefs.getInt("primaryGroupID", 0));
        assertEquals(11, prefs.getInt("primarySubGroupID", 0));
        assertEquals("Amara Lind", prefs.getString("fullName", ""));
        // Checked last, after the pause: MainActivity still running with the Recent tab shown
        // means the token check accepted the stored token.
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof RecentActivityFragment);
    }

    @Test
    public void passwordLoginReachesMainActivityLoggedIn() {
        signInWith(AppSession.EMAIL, AppSession.PASSWORD);
        // The token is read only once the login screen finishes. It is whatever the server issued,
        // so assertLoggedIn compares it across AccountManager and ELabAccount instead of against a
        // fixed value.
        AppSession.waitFor(login::isFinishing);
        String issued = ELabAccount.getAuthToken(app);
        assertFalse(issued.isEmpty());
        assertLoggedIn(issued);
    }

    @Test
    public void loginFormChecksItsFieldsAndTheServerRefusesAWrongPassword() {
        EditText email = login.findViewById(R.id.emailTxt);
        EditText password = login.findViewById(R.id.passwordTxt);
        // Both fields empty: each gets the required-field error.
        signInWith("", "");
        assertEquals(app.getString(R.string.error_field_required), String.valueOf(email.getError()));
        assertEquals(app.getString(R.string.error_field_required), String.valueOf(password.getError()));

        // A value without an e-mail's form is refused before any request, and the password error
        // set in the last step is cleared now that the password is filled.
        signInWith("amara.lind", "lab-pass-1");
        assertEquals(app.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        assertNull(password.getError());

        signInWith(AppSession.EMAIL, "wrong-pass");
        // The server's refusal arrives asynchronously, as a dialog.
        AppSession.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_incorrect_password), message.getText().toString());
        // After the refusal the screen stays open and no account has been created.
        assertFalse(login.isFinishing());
        assertNull(ELabAccount.getAccount(app));
    }

    @Test
    public void leavingTheLoginScreenWhileSigningInIsNoCrash() {
        // The wrong password makes the server's answer a refusal, which would show a dialog on an
        // activity that is destroyed by the time it arrives.
        signInWith(AppSession.EMAIL, "wrong-pass");
        login.onBackPressed();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The lifecycle is driven through pause, stop and destroy by hand. The test passes if the
        // late answer raises nothing, and onBackPressed has finished the screen.
        system.callActivityOnPause(login);
        system.callActivityOnStop(login);
        system.callActivityOnDestroy(login);
        // the server's answer arrives meanwhile
        long settle = System.currentTimeMillis() + 1500;
        AppSession.waitFor(() -> System.currentTimeMillis() > settle);
        assertTrue(login.isFinishing());
    }

    @Test
    public void qrLoginSavesTheEndpointAndLogsIn() throws Exception {
        // the app points elsewhere: only the QR code leads it to this server
        int unused;
        // Port 0 lets the system pick a free port. The socket is closed when the block ends, so
        // the saved endpoint names a port that was free a moment ago and no server is expected
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        // If login kept using this stored endpoint instead of the scanned one, the sign-in would
        // fail.
        ELabAccount.saveNewAPIEndpoint(app, "http://localhost:" + unused);
        String endpoint = "http://localhost:" + session.server.port();

        LoginScanBarcodeActivity scanner = openScanner();
        // The code's content is "<endpoint>;<token>", and the scan waits until the scanner
        // finishes.
        ScanDevice.scan(scanner, endpoint + ";" + AppSession.TOKEN, scanner::isFinishing);
        // Robolectric does not hand one activity's result to another, so the scanner's result code
        // and intent are given to login here. They answer the request that openScanner peeked at
        // and left queued.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals(endpoint + "/api/v1/",
                PreferenceManager.getDefaultSharedPreferences(app).getString("pref_API_endpoint_v1", ""));
        assertLoggedIn(AppSession.TOKEN);
    }

    @Test
    public void qrCodeWithAnUnknownTokenIsRefused() throws Exception {
        LoginScanBarcodeActivity scanner = openScanner();
        // The server is real but the token is unknown, so the wait ends once an AlertDialog is
        // shown.
        ScanDevice.scan(scanner, "http://localhost:" + session.server.port() + ";no-such-token",
                () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_invalid_barcode), message.getText().toString());
        // The scanner stays open after the refusal and no account exists.
        assertFalse(scanner.isFinishing());
        assertNull(ELabAccount.getAccount(app));
    }

    /** The institute button, then the barcode login screen's button start the scanner. */
    private LoginScanBarcodeActivity openScanner() throws Exception {
        // The institute button shows the barcode screen inside login, so the test waits for its
        // scan button to exist before clicking it.
        login.findViewById(R.id.button_institute_login).performClick();
        AppSession.waitFor(() -> login.findViewById(R.id.startScanningBtn) != null);
        login.findViewById(R.id.startScanningBtn).performClick();
        ScanDevice.install();
        // peek, not get, leaves the started request queued, so qrLoginSavesTheEndpointAndLogsIn
        // can take it later to deliver the scanner's result.
        Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
        return (LoginScanBarcodeActivity) Host.start(started);
    }
}
