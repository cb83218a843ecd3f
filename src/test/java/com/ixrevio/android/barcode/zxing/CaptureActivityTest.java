package com.ixrevio.android.barcode.zxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixrevio.android.R;
import com.ixrevio.android.scanner.CaptureFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.ixrevio.android.ScanDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** A preview frame showing a QR code goes through the scanner pipeline to the screen's onHandleResult. */
@RunWith(RobolectricTestRunner.class)
// For now: the manifest's ELabApplication does not compile in this branch yet; drop this once it does.
@Config(application = Application.class)
public class CaptureActivityTest {

    /** Stands in for ScanActivity and the other screens until their own classes compile here. */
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
        // The device: one back camera, camera permission granted.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        QrScanScreen screen = Robolectric.buildActivity(QrScanScreen.class).setup().get();

        // The window system creates the preview surface ...
        SurfaceView preview = screen.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // ... and the camera delivers a frame showing a QR code.
        CaptureFragment fragment = (CaptureFragment) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        Camera camera = ReflectionHelpers.getField(fragment.getCameraManager(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(ScanDevice.qrFrame("SAMPLE-0042", size.width, size.height));

        // Decoding runs on its own thread; the result is then shown for 1.5 s before it is handed on.
        long giveUp = System.currentTimeMillis() + 10_000L;
        while (screen.results.isEmpty() && System.currentTimeMillis() < giveUp) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("SAMPLE-0042"), screen.results);
    }
}
