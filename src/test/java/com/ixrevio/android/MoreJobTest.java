/*
 * Signs in, opens the More tab from the bottom bar and taps each row of its list. Tab rows must
 * swap the fragment in the main container, activity rows must start the right screen, and link
 * rows must send ACTION_VIEW intents to configured URLs. Sign-out must raise its confirmation
 * dialog, and a long press on the version label must toast the API address. openMore is public,
 * and NotesJobTest reuses it to reach the More list.
 */
package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixrevio.android.authenticator.AuthenticatorFragment;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.listactivities.NoteImagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each row of the More list opens its screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class MoreJobTest {

    /** The bottom bar's More button; returns the list it shows. */
    public static MoreNavigationListFragment openMore(MainActivity main) {
        // Bar children are matched by tag against NavigationButtonType.MORE, and == works because
        // enum constants are single instances; if no child has that tag, nothing is clicked and
        // the cast below fails.
        ViewGroup bar = main.findViewById(R.id.container_main_bottom_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getTag() == NavigationButtonType.MORE) {
                bar.getChildAt(i).performClick();
            }
        }
        // Idling the main looper lets the tab's fragment transaction commit before the container
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (MoreNavigationListFragment) shownTab(main);
    }

    /**
     * The fragment now in the main container, or null if there is none.
     */
    private static Fragment shownTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Taps a row of the More list shown; returns the activity it started, if any. */
    private static Intent tap(MainActivity main, int row) {
        // The row is looked up in the current tab's view, so the More list must be showing; tapTab
        // presses back after each tab row to keep that true.
        shownTab(main).getView().findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the row only changed the tab or showed a dialog, because
        // getNextStartedActivity then has nothing queued.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps a row that shows another tab, returns that tab, and goes back to the More list. */
    private static Fragment tapTab(MainActivity main, int row) {
        tap(main, row);
        Fragment shown = shownTab(main);
        // Back is pressed so that the next tap finds the More list again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void eachMoreRowOpensItsScreen() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            // Each call removes one queued intent, so the empty loop drains whatever sign-in
            // started and leaves only what the rows start.
            while (shadowOf(main).getNextStartedActivity() != null) {
                // the intro, for another test
            }
            openMore(main);
            assertTrue(tapTab(main, R.id.notes_button) instanceof NoteListFragment);
            assertTrue(tapTab(main, R.id.images_button) instanceof NoteImagesFragment);
            assertTrue(tapTab(main, R.id.auth_button) instanceof AuthenticatorFragment);

            // Host.start builds the activity the captured intent names, so the check is on the
            // class actually created.
            assertTrue(Host.start(tap(main, R.id.settings_button)) instanceof SettingsActivity);
            assertTrue(Host.start(tap(main, R.id.change_group_button)) instanceof ChangeGroupActivity);
            Activity about = Host.start(tap(main, R.id.about_button));
            assertEquals("Version 1.0 (1)", ((TextView) about.findViewById(R.id.textview_about_version)).getText().toString());

            Intent documentation = tap(main, R.id.documentation_button);
            assertEquals(Intent.ACTION_VIEW, documentation.getAction());
            assertEquals(main.getString(R.string.url_documentation_journal), documentation.getDataString());
            Intent request = tap(main, R.id.request_button);
            assertEquals(Intent.ACTION_VIEW, request.getAction());
            assertEquals(main.getString(R.string.url_submit_request), request.getDataString());

            // The sign-out row starts no activity; its dialog title is read from appcompat's alert
            // title view.
            tap(main, R.id.signout_button);
            TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals(main.getString(R.string.action_sign_out), title.getText().toString());
            // Dismissed without confirming, so the More list is back in front for the version
            // check.
            ShadowDialog.getLatestDialog().dismiss();

            TextView version = shownTab(main).getView().findViewById(R.id.appversion_textView);
            assertEquals("App version: 1.0 (1)", version.getText().toString());
            version.performLongClick();
            // The long press toasts the endpoint: the session server's base URL with API/api.ashx
            // appended.
            assertEquals(session.server.baseUrl() + "API/api.ashx", ShadowToast.getTextOfLatestToast());
        }
    }
}
