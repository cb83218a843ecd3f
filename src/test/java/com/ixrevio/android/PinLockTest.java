/*
 * Runs the passcode-lock library against a plain AppCompatActivity under the default Robolectric
 * runner, moving the activity lifecycle by hand. The preferences screen sets a PIN, and leaving
 * and returning to the app starts the unlock screen. A wrong PIN is refused, and the right one
 * lets the screen show again. start resolves each intent against the manifest before building the
 * activity, so the library's activities must also be declared.
 */
package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.wordpress.passcodelock.AppLockManager;

/** The PIN lock set in the settings asks for the PIN when the app comes back, and only the right PIN opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinLockTest {

    /**
     * Each call is one entry: setting a PIN takes two, unlocking takes one.
     */
    private static void enter(Activity activity, String pin) {
        ((EditText) activity.findViewById(R.id.passcodelock_pin)).setText(pin);
        activity.findViewById(R.id.passcodelock_ok).performClick();
    }

    @Test
    public void pinTurnedOnInSettingsIsAskedWhenTheAppComesBack() {
        Application app = RuntimeEnvironment.getApplication();
        // as ELabApplication.onCreate
        AppLockManager.getInstance().enableDefaultAppLockIfAvailable(app);
        // setup takes the activity to resumed, the state a screen of the app is in before the user
        // opens settings.
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();

        // as SettingsFragment opens it: the PIN twice
        Intent open = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName(app.getPackageName(),
                "org.wordpress.passcodelock.PasscodePreferencesActivity"));
        // Pausing the current screen, starting the next and then stopping the first follows the
        // order the system uses when one activity opens over another.
        screen.pause();
        ActivityController<Activity> prefs = start(open);
        screen.stop();
        enter(prefs.get(), "2468");
        // The PIN is entered a second time to confirm it, and the preferences screen finishes only
        // after that.
        enter(prefs.get(), "2468");
        assertTrue(prefs.get().isFinishing());
        prefs.pause();
        // Returning from an activity of the app itself; the assertion below requires that this
        // does not ask for the PIN.
        screen.restart().resume();
        prefs.stop().destroy();
        assertTrue(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
        assertNull("not asked while the app stays in front", shadowOf(screen.get()).getNextStartedActivity());

        // home, and back to the app
        screen.pause().stop();
        // After a pause and stop with no other screen of the app in front, this restart is the
        // return from home that must start the unlock screen.
        screen.restart().resume();
        Intent ask = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("org.wordpress.passcodelock.PasscodeUnlockActivity", ask.getComponent().getClassName());
        // The decor view stays hidden until the PIN is accepted, so the screen's content is not
        // seen behind the unlock screen.
        assertEquals("the screen stays hidden", View.INVISIBLE, screen.get().getWindow().getDecorView().getVisibility());

        screen.pause();
        ActivityController<Activity> unlock = start(ask);
        // 1357 differs from the 2468 set above, so the unlock screen stays open and shows the
        // wrong-PIN prompt.
        enter(unlock.get(), "1357");
        assertFalse("a wrong PIN is refused", unlock.get().isFinishing());
        assertEquals(app.getString(R.string.passcodelock_wrong_pin),
                ((TextView) unlock.get().findViewById(R.id.passcodelock_prompt)).getText().toString());
        enter(unlock.get(), "2468");
        assertTrue(unlock.get().isFinishing());
        unlock.pause();
        // Resuming without a restart is the return from the unlock screen, which must start
        // nothing more and show the screen again.
        screen.resume();
        assertNull("let in", shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen.get().getWindow().getDecorView().getVisibility());
    }

    /** Starts the activity the intent names, as the system would: only if the manifest declares it. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Intent intent) {
        // resolveActivity returns null when no declared activity matches, which fails here before
        // the class is loaded.
        assertNotNull(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        try {
            // The class is loaded by the component's name, and setup runs it to resumed with the
            // intent as its own.
            return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
