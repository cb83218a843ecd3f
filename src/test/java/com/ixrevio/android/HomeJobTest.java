/*
 * Builds home-tab history the way a user would, then checks the two lists. A storage layer is
 * scanned and moved by scanning its target, and a sample is scanned and archived through its
 * dialog. That gives two recent actions and two scans. scanFromHome() runs the home scanner for
 * one code and returns the screen intent it produced. assertOpens() consumes the next intent
 * MainActivity started and checks its target class and id extra. layOut() and text() turn list
 * rows into readable views and strings.
 */
package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.ResultHost;
import com.ixrevio.android.inventory.SampleActivity;
import com.ixrevio.android.inventory.StorageLayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The home tab: recent actions and scan history, newest first, each row opening its screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class HomeJobTest {

    private AppSession session;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server and signed-in MainActivity, and tearDown stops the server.
        session = new AppSession();
        ScanDevice.install();
        main = session.signIn();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void actionsAndScansAreListedNewestFirstAndOpenTheirScreens() throws Exception {
        // Scan 1: box B, then moved into the freezer (action 1).
        StorageLayerActivity layer = (StorageLayerActivity) Host.start(scanFromHome("LAY-0703"));
        // The layer loads in the background; until the field is set, the Move button has nothing
        // to act on.
        AppSession.waitFor(() -> ReflectionHelpers.getField(layer, "mStorageLayer") != null);
        AppSession.buttonWithText(layer, R.string.layout_move).performClick();
        // Move starts a scanner for the destination; the same request is passed to deliver so the
        // result reaches the layer as the answer to that request.
        Intent request = shadowOf(layer).getNextStartedActivity();
        ScanActivity mover = (ScanActivity) Host.start(request);
        ScanDevice.scan(mover, "LAY-0700", mover::isFinishing);
        ResultHost.deliver(mover, layer, request);

        // Scan 2: a sample, then archived (action 2).
        SampleActivity sample = (SampleActivity) Host.start(scanFromHome("SMP-0500"));
        AppSession.waitFor(() -> ReflectionHelpers.getField(sample, "mSample") != null);
        AppSession.buttonWithText(sample, R.string.layout_archive).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.waitFor(sample::isFinishing);

        RecyclerView actions = main.findViewById(R.id.recyclerview_recent_actions);
        ListView scans = main.findViewById(R.id.listview_scanhistory);
        // Three scan rows means a date header plus the two scans, as the history checks below
        // assume.
        AppSession.waitFor(() -> actions.getAdapter().getItemCount() == 2 && scans.getCount() == 3);
        // Robolectric does not lay out these lists by itself, and without a measure and layout
        // pass getChildAt would return no rows.
        layOut(actions);
        layOut(scans);

        // Newest first: the archived sample from scan 2 comes before the moved layer from scan 1.
        assertTrue(text(actions.getChildAt(0)).contains("Anti-HSP70 antibody"));
        assertTrue(text(actions.getChildAt(1)).contains("Box B"));
        actions.getChildAt(0).performClick();
        assertOpens(SampleActivity.class, "sampleID", 500);
        actions.getChildAt(1).performClick();
        assertOpens(StorageLayerActivity.class, "storageLayerID", 703);

        // The history: today's header, then the sample, then the layer.
        assertTrue(text(scans.getChildAt(1)).contains("Anti-HSP70 antibody"));
        assertTrue(text(scans.getChildAt(2)).contains("Box B"));
        scans.performItemClick(scans.getChildAt(1), 1, 1);
        assertOpens(SampleActivity.class, "sampleID", 500);
        scans.performItemClick(scans.getChildAt(2), 2, 2);
        assertOpens(StorageLayerActivity.class, "storageLayerID", 703);
    }

    private Intent scanFromHome(String code) throws Exception {
        main.findViewById(R.id.floatingButton_scan).performClick();
        ScanActivity scanner = (ScanActivity) Host.start(shadowOf(main).getNextStartedActivity());
        Intent[] started = new Intent[1];
        // The scanner is run until it starts the screen for the scanned code; that intent is kept
        // in the array because a lambda cannot assign a local variable.
        ScanDevice.scan(scanner, code, () -> (started[0] = shadowOf(scanner).getNextStartedActivity()) != null);
        return started[0];
    }

    private void assertOpens(Class<? extends Activity> screen, String idExtra, int id) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // screen opened after the most recent click.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra(idExtra, 0));
        // The opened screen is started so that it runs like a real navigation before the next
        // click.
        Host.start(opened);
    }

    /**
     * 1080 by 1920 pixels with EXACTLY is enough to show every row these checks use.
     */
    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** All the texts a row shows. */
    private static String text(View view) {
        // A Button is a TextView too, so its label is counted as well; each text ends with a
        // newline so the contains checks cannot match across two texts.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
