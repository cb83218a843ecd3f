/*
 * Drives the app from its launch intent through the intro, the login screen started over it and
 * the intro's slides, then launches again to check that the intro is not started a second time.
 * AppSession supplies the account and its token, and Host turns each captured intent into a
 * running activity.
 */
package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The onboarding intro opens after the first login, and once done it does not come back. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class IntroJobTest {

    @Test
    public void introShowsOnceAndNotAfterDone() throws Exception {
        // The session is closed at the end of the block even when an assertion fails.
        try (AppSession session = new AppSession()) {
            // the app's first start: the intro, and over it the login screen
            Intent launch = session.app.getPackageManager().getLaunchIntentForPackage(session.app.getPackageName());
            MainActivity main = (MainActivity) Host.start(launch);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
            IntroActivity intro = (IntroActivity) Host.start(started);
            // The cast requires that the activity Host.follow returns for the intro is the login
            // screen.
            LoginActivity login = (LoginActivity) Host.follow(intro);
            login.onTextLoginSuccess(AppSession.EMAIL, AppSession.TOKEN);
            // Waits until the account holds a non-empty token, so the slides are paged only after
            // the login has taken effect.
            AppSession.waitFor(() -> !ELabAccount.getAuthToken(session.app).isEmpty());

            int slides = 0;
            // Next is clicked until the done button shows, and the main looper is idled after each
            // click so the pager's change applies before the next check; six clicks are expected
            // before done appears.
            while (intro.findViewById(R.id.appintro_done).getVisibility() != View.VISIBLE) {
                intro.findViewById(R.id.appintro_next).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                slides++;
            }
            assertEquals("welcome, experiments, inventory, scan, protocols, notes before notifications", 6, slides);
            intro.findViewById(R.id.appintro_done).performClick();
            assertTrue(intro.isFinishing());

            // the app's next start: the main screen, no intro
            MainActivity again = (MainActivity) Host.start(launch);
            // An empty queue of started activities on the second launch shows that the intro is
            // not opened again once it was done.
            assertNull(shadowOf(again).getNextStartedActivity());
        }
    }
}
