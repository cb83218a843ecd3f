package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** More → Change group: the user's groups, the active one first and checked; a confirmed tap switches it on the server. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class ChangeGroupJobTest {

    private static ChangeGroupActivity open(MainActivity main) throws Exception {
        main.findViewById(R.id.change_group_button).performClick();
        ChangeGroupActivity screen = (ChangeGroupActivity) Host.follow(main);
        ListView list = screen.findViewById(R.id.listview_groups);
        // The groups arrive asynchronously, so this waits for the adapter; the assertions below
        // expect exactly two groups.
        AppSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return screen;
    }

    private static CheckedTextView row(ChangeGroupActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listview_groups);
        // A null convertView makes the adapter build a fresh row, so its text and checked state
        // match the adapter's data at the moment of the call.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.title);
    }

    @Test
    public void tappedGroupBecomesActiveOnTheServer() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            // The More navigation button is found by its tag from the root view, and the
            // change-group button is waited for because it appears only after that tab's content
            // is shown.
            main.findViewById(android.R.id.content).getRootView()
                    .findViewWithTag(NavigationButtonType.MORE).performClick();
            AppSession.waitFor(() -> main.findViewById(R.id.change_group_button) != null);

            ChangeGroupActivity screen = open(main);
            assertEquals("Cell Biology", row(screen, 0).getText().toString());
            assertTrue(row(screen, 0).isChecked());
            assertEquals("Organic Chemistry", row(screen, 1).getText().toString());
            assertEquals(false, row(screen, 1).isChecked());

            ListView list = screen.findViewById(R.id.listview_groups);
            // Position 1 is the inactive group; the tap brings up a confirmation dialog, and its
            // positive button confirms the switch.
            list.performItemClick(null, 1, 1);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The active group moves to row 0 only once the switch has gone through, so the test
            // waits on that text instead of asserting at once.
            AppSession.waitFor(() -> row(screen, 0).getText().toString().equals("Organic Chemistry"));
            assertTrue(row(screen, 0).isChecked());
            assertEquals(false, row(screen, 1).isChecked());
            screen.finish();

            // A new screen instance loads the groups again, so a checked Organic Chemistry in row
            // 0 shows the choice held beyond the first screen.
            ChangeGroupActivity again = open(main);
            assertEquals("the server keeps it", "Organic Chemistry", row(again, 0).getText().toString());
            assertTrue(row(again, 0).isChecked());
        }
    }
}
