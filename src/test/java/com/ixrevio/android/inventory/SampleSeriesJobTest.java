/*
 * Robolectric tests of a sample series opened from the inventory list. The first test checks the
 * series header and its two sample rows, opens one sample, then archives the series after
 * confirmation, and checks the finishing result code and toast. The second installs the scan
 * device, starts a move, and scans a box label so a box view opens. It taps an occupied cell,
 * which is refused, and then a free one, which is accepted, and reads the new locations from the
 * server's sample service. Finally the box result is handed back to the series screen, which must
 * load the series again.
 */
package com.ixrevio.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.AppSession;
import com.ixrevio.android.R;
import com.ixrevio.android.ScanActivity;
import com.ixrevio.android.ScanDevice;
import com.ixrevio.android.ScanJobTest;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Foreground;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.ResultHost;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.net.NetworkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** A series opened from the inventory list: its samples, one opened, the series archived, or moved into a box. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class SampleSeriesJobTest {

    @Test
    public void seriesShowsItsSamplesAndIsArchived() throws Exception {
        try (AppSession session = new AppSession()) {
            Activity series = SampleJobTest.openFromList(session, "pHSP70-GFP preps (2)");
            ListView list = series.findViewById(R.id.listview_sample_sheet);
            // The header row is the series-header string formatted with the series name, followed
            // by one "name | type" row per sample.
            assertEquals(Arrays.asList(series.getString(R.string.header_series, "pHSP70-GFP preps"),
                    "pHSP70-GFP prep 1 | Plasmid", "pHSP70-GFP prep 2 | Plasmid"), Rows.of(list));

            Rows.tap(list, "pHSP70-GFP prep 2");
            // The sample screen is the activity that tapping a row of the series started.
            Activity sample = SampleJobTest.loaded(Host.follow(series));
            assertTrue(Rows.of(sample.findViewById(R.id.listview_sample_sheet)).contains("Description | Miniprep"));

            Rows.press(series.findViewById(android.R.id.content), series.getString(R.string.layout_archive));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppSession.waitFor(series::isFinishing);
            // The series screen must finish with result code 55.
            assertEquals(55, shadowOf(series).getResultCode());
            assertEquals(series.getString(R.string.toast_message_series_archived), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void seriesMovesIntoThePickedFreeCellOfABox() throws Exception {
        try (AppSession session = new AppSession()) {
            ScanDevice.install();
            Activity series = SampleJobTest.openFromList(session, "pHSP70-GFP preps (2)");
            // Keeps the loaded series object so the end of the test can tell, by identity, that
            // the screen fetched a new one.
            Object shown = ReflectionHelpers.getField(series, "series");
            AppSession.buttonWithText(series, R.string.layout_move).performClick();
            Intent request = shadowOf(series).getNextStartedActivity();
            // Moves the series screen out of the foreground, as starting the scanner would, so it
            // can be brought back later.
            Foreground.leave(series);
            ScanActivity mover = (ScanActivity) Host.start(request);
            // The scan of the box label must start a box view screen, which the test then runs.
            StorageLayerBoxViewActivity box = (StorageLayerBoxViewActivity) Host.start(
                    ScanJobTest.scanExpectingStart(mover, "LAY-0702"));
            GridLayout grid = box.findViewById(R.id.grid_sample_collection);

            // The first cell of box A holds another sample: the move is refused and the box stays open.
            grid.getChildAt(0).performClick();
            AppSession.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(box.getString(R.string.dialog_message_storage_layer_move_conflict_error),
                    ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // 3.A and 4.A are free: the series' samples land there, from the picked cell on.
            grid.getChildAt(2).performClick();
            AppSession.waitFor(box::isFinishing);
            assertEquals("Series moved to Box A, position 3.A", ShadowToast.getTextOfLatestToast());
            String token = ELabAccount.getAuthToken(session.app);
            // Expected position of the next sample: 502 must be at 3 and 503 at 4, both on storage
            // layer 702.
            int cell = 3;
            for (int sampleID : new int[]{502, 503}) {
                Sample moved = NetworkClient.getSampleService().getSampleByID(token, sampleID, null).execute().body();
                assertEquals(702, moved.getLocation().getStorageLayerID());
                assertEquals(cell++, moved.getLocation().getPosition());
            }

            // The series screen loads the series again when it comes back.
            ResultHost.deliver(box, series, request);
            Foreground.back(series);
            // Passes once the series field holds a different object than the one saved before the
            // move.
            AppSession.waitFor(() -> ReflectionHelpers.getField(series, "series") != shown);
        }
    }
}
