package com.ixrevio.android.barcode.zxing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.ixrevio.android.ScanDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A preview frame showing a QR code goes through the scanner pipeline to the screen's onHandleResult. */
@RunWith(RobolectricTestRunner.class)
// The pipeline alone, without the app's start.
@Config(application = Application.class)
public class CaptureActivityTest {

    /** The smallest screen on the pipeline: it keeps what it is handed. */
    public static class QrScanScreen extends CaptureActivity {
        final List<String> results = new ArrayList<>();

        @Override
        protected Collection<BarcodeFormat> onSupplyBarcodeFormats() {
            return DecodeFormatManager.QR_CODE_FORMATS;
        }

        @Override
        protected void onHandleResult(Result result) {
            results.add(result.getText());
        }

        @Override
        public void showScanHelpScreen(View v) {
        }
    }

    @Test
    public void aQrCodeInAPreviewFrameReachesOnHandleResult() throws Exception {
        ScanDevice.install();
        QrScanScreen screen = Robolectric.buildActivity(QrScanScreen.class).setup().get();
        // decoding runs on its own thread; the result is then shown for 1.5 s before it is handed on
        ScanDevice.scan(screen, "SAMPLE-0042", () -> !screen.results.isEmpty());
        assertEquals(Arrays.asList("SAMPLE-0042"), screen.results);
    }
}
