/*
 * Sets up a fake camera for the scanner screens and feeds them a generated QR code. install must
 * run before a scanner opens the camera. scan then makes sure the fragment's camera is open and
 * pushes one preview frame built by qrFrame through the camera's preview callback. It then
 * advances the main looper and its clock until the caller's condition holds or ten seconds of real
 * time pass.
 */
package com.ixrevio.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrevio.android.barcode.zxing.CaptureActivity;
import com.ixrevio.android.scanner.CaptureFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The device's camera for scans: one back camera, permission granted, frames showing a QR code of a text. */
public final class ScanDevice {

    private ScanDevice() {
    }

    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera id 0, facing back.
        ShadowCamera.addCameraInfo(0, back);
        // The permission is granted on the application's shadow, so a check from any of the app's
        // activities sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Shows the screen's camera a QR code of the text, then runs the main looper and its clock until the condition holds. */
    public static void scan(CaptureActivity screen, String text, BooleanSupplier until) throws WriterException {
        // The scanner activity holds its CaptureFragment in android.R.id.content, and the cast
        // fails if another fragment is there.
        scan((CaptureFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content), text, until);
    }

    /** The same for a scanner fragment shown on any screen. */
    public static void scan(CaptureFragment fragment, String text, BooleanSupplier until) throws WriterException {
        // A null camera field means the camera is not open yet, so the preview surface's callbacks
        // are told the surface was created, which makes the fragment open it.
        if (ReflectionHelpers.getField(fragment.getCameraManager(), "camera") == null) {
            SurfaceView preview = fragment.requireView().findViewById(R.id.preview_view);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            // The callbacks are copied first, so a callback that adds or removes itself during the
            // call does not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        // Lets work posted while opening the camera run before the camera field is read again.
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = ReflectionHelpers.getField(fragment.getCameraManager(), "camera");
        // The frame is built at the preview size the camera's parameters report.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only this one frame is delivered by this method; the loop below then waits for its
        // effect.
        shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
        // The deadline is ten seconds of wall time, measured apart from the looper's simulated
        // clock that idleFor advances.
        long giveUp = System.currentTimeMillis() + 10_000L;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > giveUp) {
                throw new AssertionError("timed out after scanning " + text);
            }
            // Each round moves the simulated clock 100 ms ahead, firing delayed tasks, then sleeps
            // 10 ms of real time so that work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An NV21 frame whose Y plane is the QR code, black on white, centred. */
    public static byte[] qrFrame(String text, int width, int height) throws WriterException {
        // The code is a square as large as the shorter side: for a 640x480 preview it is 480x480,
        // with left 80 and top 0.
        int side = Math.min(width, height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size Y plane followed by interleaved V and U at quarter resolution,
        // width*height*3/2 bytes, which is 460800 for 640x480.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the V and U bytes carry no colour; the Y plane is overwritten
        // below.
        Arrays.fill(frame, (byte) 128);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side
                        && qr.get(x - left, y - top);
                // Only the Y plane is written, at index y*width+x: 0 for a dark module and 255
                // everywhere else, margins included.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
