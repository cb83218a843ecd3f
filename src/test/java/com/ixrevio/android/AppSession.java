package com.ixrevio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.login.LoginActivity;
import com.ixrevio.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * A test's run of the app against its own stand-in server: the app's endpoint setting pointed at it, and the
 * launcher activity started as Android starts it. signIn() goes the app's way to the login screen and hands it
 * the seed user's login, as the login screen does after the server accepted the password.
 */
public final class AppSession implements AutoCloseable {
    public static final String EMAIL = "amara.lind@lab.example";
    public static final String PASSWORD = "lab-pass-1";
    public static final String TOKEN = "seed-token-amara";

    public final StubServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppSession() throws java.io.IOException {
        server = StubServer.start(0);
        ELabAccount.saveNewAPIEndpoint(app, server.baseUrl());
    }

    /** Starts the app from its launcher intent and follows what it starts; returns the screen reached. */
    public Activity launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Host.follow(Host.start(launch));
    }

    /** Launches the app, signs the seed user in on the login screen it reaches, and returns MainActivity. */
    public MainActivity signIn() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = (MainActivity) Host.start(launch);
        LoginActivity login = (LoginActivity) Host.follow(main);
        login.onTextLoginSuccess(EMAIL, TOKEN);
        waitFor(() -> ELabAccount.getAuthToken(app) != null && !ELabAccount.getAuthToken(app).isEmpty());
        return main;
    }

    /** Runs the main looper, with the app's network threads going on, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The button on the screen that shows the text, or null. */
    public static View buttonWithText(Activity screen, int text) {
        return withText(screen.getWindow().getDecorView(), screen.getString(text));
    }

    /** The button under the view that shows the text, or null. */
    public static View withText(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop();
    }
}
