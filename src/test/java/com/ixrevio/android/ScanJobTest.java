/*
 * Runs scanning against the session's server with the fake camera, and each test gets a fresh
 * signed-in session and camera in setUp that tearDown closes. Codes are scanned through
 * ScanDevice, and each scan waits for one of three things: the next activity a scanner starts, a
 * new alert dialog, or the scanner finishing. The move test chains a detail screen, a scanner
 * started for a result, and ResultHost, which hands that result back. It then checks the server
 * through the app's network services and checks the newest recent action in the content provider.
 */
package com.ixrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.host.Host;
import com.ixrevio.android.host.ResultHost;
import com.ixrevio.android.inventory.SampleActivity;
import com.ixrevio.android.inventory.SampleSeriesActivity;
import com.ixrevio.android.inventory.StorageLayerActivity;
import com.ixrevio.android.inventory.StorageLayerBoxViewActivity;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.inventory.model.StorageLayer;
import com.ixrevio.android.inventory.model.StorageLayerListItem;
import com.ixrevio.android.net.NetworkClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Scanning a code opens what it names, or moves a sample, series or layer onto a scanned layer. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class ScanJobTest {

    private AppSession session;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        session = new AppSession();
        // install comes before signIn, so the camera and its permission exist before any scanner
        // screen opens.
        ScanDevice.install();
        main = session.signIn();
    }

    @After
    public void tearDown() {
        // Closing in @After releases the session even when a test fails midway.
        session.close();
    }

    @Test
    public void eachKindOpensByItsCodeAndAnUnknownCodeIsRefused() throws Exception {
        ScanActivity scanner = scannerFromHome();
        // An unrecognised code must raise the unknown-barcode alert, whose positive button the
        // helper presses.
        scanExpectingDialog(scanner, "NOT-A-CODE", R.string.error_unknown_barcode);

        // Scanning goes on after the dialog: the next code opens its sample.
        Intent opened = scanExpectingStart(scanner, " SMP-0500 ");
        assertEquals(SampleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(500, opened.getIntExtra("sampleID", 0));
        // Each opened screen is started, and a fresh scanner is then opened from home for the next
        // code.
        Host.start(opened);

        // SER codes open the series screen with sampleSeriesID, and LAY codes open the layer
        // screen with storageLayerID.
        opened = scanExpectingStart(scannerFromHome(), "SER-0550");
        assertEquals(SampleSeriesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(550, opened.getIntExtra("sampleSeriesID", 0));
        Host.start(opened);

        opened = scanExpectingStart(scannerFromHome(), "LAY-0700");
        assertEquals(StorageLayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(700, opened.getIntExtra("storageLayerID", 0));
        Host.start(opened);
    }

    @Test
    public void aSampleMovesIntoAGridCellAndALayerIntoAnotherLayer() throws Exception {
        // The sample on shelf 1 is opened by its code, and moved: a sample's code is refused as the target ...
        SampleActivity sample = (SampleActivity) Host.start(scanExpectingStart(scannerFromHome(), "SMP-0504"));
        // Waits for the private mSample field to be set, so the move starts from a loaded sample.
        AppSession.waitFor(() -> ReflectionHelpers.getField(sample, "mSample") != null);
        AppSession.buttonWithText(sample, R.string.layout_move).performClick();
        // The move button starts a scanner for a result, and this request is used later to deliver
        // that result back to the sample screen.
        Intent request = shadowOf(sample).getNextStartedActivity();
        ScanActivity mover = (ScanActivity) Host.start(request);
        // A sample's code as the target raises the must-scan-storage-layer alert, and the same
        // scanner keeps scanning.
        scanExpectingDialog(mover, "SMP-0501", R.string.toast_inform_must_scan_storage_layer);

        // ... box B (a 2x2 grid) is accepted, and its second cell picked in the box view.
        StorageLayerBoxViewActivity box = (StorageLayerBoxViewActivity) Host.start(scanExpectingStart(mover, "LAY-0703"));
        // Child 1 of the box's grid is its second cell, which the assertion below expects as
        // position 2.
        GridLayout grid = box.findViewById(R.id.grid_sample_collection);
        grid.getChildAt(1).performClick();
        // Picking a cell finishes the box view, and its result is then delivered to the sample
        // screen against the original request.
        AppSession.waitFor(box::isFinishing);
        ResultHost.deliver(box, sample, request);
        // The sample is fetched again from the server with the account's token, so the check is on
        // what the server stored and not on the screen.
        Sample moved = NetworkClient.getSampleService().getSampleByID(token(), 504, null).execute().body();
        assertEquals(703, moved.getLocation().getStorageLayerID());
        assertEquals(2, moved.getLocation().getPosition());
        // The newest local recent action must record the move as SAMPLE_MOVED.
        assertEquals("SAMPLE_MOVED", lastRecentAction());

        // Box B itself is opened by its code and moved into the freezer, a plain layer.
        StorageLayerActivity layer = (StorageLayerActivity) Host.start(scanExpectingStart(scannerFromHome(), "LAY-0703"));
        AppSession.waitFor(() -> ReflectionHelpers.getField(layer, "mStorageLayer") != null);
        AppSession.buttonWithText(layer, R.string.layout_move).performClick();
        request = shadowOf(layer).getNextStartedActivity();
        ScanActivity layerMover = (ScanActivity) Host.start(request);
        // A valid target makes this scanner finish without starting anything, so the wait is on
        // isFinishing and not on a started activity.
        ScanDevice.scan(layerMover, "LAY-0700", layerMover::isFinishing);
        ResultHost.deliver(layerMover, layer, request);
        StorageLayer freezer = NetworkClient.getStorageService()
                .getStorageLayerByID(token(), 700, "storageLayers").execute().body();
        boolean inFreezer = false;
        // Box 703 must appear among the freezer's child layers.
        for (StorageLayerListItem child : freezer.getChildLayers()) {
            inFreezer |= child.getStorageLayerID() == 703;
        }
        assertTrue(inFreezer);
        assertEquals("STORAGELAYER_MOVED", lastRecentAction());
    }

    /** The scan button on the home tab, as the user taps it. */
    private ScanActivity scannerFromHome() throws Exception {
        // Each call taps the scan button again and starts the scanner it requests, so every scan
        // gets its own ScanActivity.
        main.findViewById(R.id.floatingButton_scan).performClick();
        return (ScanActivity) Host.start(shadowOf(main).getNextStartedActivity());
    }

    public static Intent scanExpectingStart(ScanActivity scanner, String code) throws Exception {
        ShadowActivity shadow = shadowOf(scanner);
        // A one-element array carries the intent out of the lambda, which cannot assign a local;
        // the condition polls and stores in one step, and getNextStartedActivity removes the
        // intent from the queue.
        Intent[] started = new Intent[1];
        ScanDevice.scan(scanner, code, () -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    private static void scanExpectingDialog(ScanActivity scanner, String code, int message) throws Exception {
        // The dialog shown before the scan is remembered, so only a new one counts; an earlier
        // alert would otherwise satisfy the wait at once.
        Dialog before = ShadowDialog.getLatestDialog();
        ScanDevice.scan(scanner, code, () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text is read from the dialog's android.R.id.message view and compared with the
        // expected string resource.
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals(scanner.getString(message), text.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String token() {
        return ELabAccount.getAuthToken(session.app);
    }

    private String lastRecentAction() {
        // Recent actions are sorted newest first by timeOfAction, so the first row's actionType is
        // the last one recorded; with no rows, moveToFirst returns false and getString throws.
        try (Cursor c = session.app.getContentResolver().query(ELabContract.RecentAction.getContentUri(),
                null, null, null, "timeOfAction DESC")) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("actionType"));
        }
    }
}
