/*
 * Walks the authenticator from the More list through a simulated QR scan to deletion, checking the
 * shown code against a TOTP value the test computes itself. The scan button's dialog starts
 * ScanUserTokenActivity for a result; scanQrCode plays the device by registering a back camera,
 * granting the camera permission and feeding one preview frame that holds the QR code for URI,
 * then waits for the scanner to finish. The scanner's result is handed back to MainActivity, which
 * saves the token. totp recomputes the expected code from KEY, so KEY and the secret in URI must
 * always change together.
 */
package com.ixrevio.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrevio.android.AppSession;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.enums.NavigationButtonType;
import com.ixrevio.android.host.AccountHost;
import com.ixrevio.android.host.AppTestRunner;
import com.ixrevio.android.scanner.CaptureFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** More → authenticator: a token scanned from a QR code shows the RFC 6238 code for its secret and time, then is deleted. */
@RunWith(AppTestRunner.class)
@Config(shadows = AccountHost.class)
public class AuthenticatorJobTest {
    private static final String URI = "otpauth://totp/Lab:amara.lind%40lab.example?secret=JBFHX9CSUMMI2IFV&issuer=Lab";
    /** JBSWY3DPEHPK3PXP, base32-decoded. */
    private static final byte[] KEY = "Hello!\u00de\u00ad\u00be\u00ef".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

    @Test
    public void scannedTokenShowsItsCodesAndIsDeleted() throws Exception {
        try (AppSession session = new AppSession()) {
            MainActivity main = session.signIn();
            ViewGroup toolbar = main.findViewById(R.id.container_main_bottom_toolbar);
            // Toolbar buttons are found by their NavigationButtonType tag; each click is followed
            // by an idle so the fragment change runs before the next findViewById.
            toolbar.findViewWithTag(NavigationButtonType.MORE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.auth_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            main.findViewById(R.id.button_authenticator_scan).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent scan;
            // Other activities may have been started for a result first, so intents are popped
            // until the one for ScanUserTokenActivity turns up.
            do {
                scan = shadowOf(main).getNextStartedActivityForResult().intent;
            } while (!scan.getComponent().getClassName().equals(ScanUserTokenActivity.class.getName()));
            Activity scanner = scanQrCode(scan, URI);
            // The scanner's result code and intent are delivered to main as onActivityResult would
            // see them, and the idle lets main save the token and update its views.
            shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();

            // before and after bracket the moment the label is read; if a 30 s step boundary falls
            // between them, such as before at 59_990 ms and after at 60_010 ms (steps 1 and 2),
            // the two give different codes and either is accepted.
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String shown = ((TextView) main.findViewById(R.id.codeLbl)).getText().toString();
            long after = System.currentTimeMillis();
            assertTrue(shown, shown.equals(totp(before)) || shown.equals(totp(after)));
            // Saving a token also turns the two-factor preference on.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_two_factor_auth", false));

            main.findViewById(R.id.imagebutton_delete_auth_token).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("-", ((TextView) main.findViewById(R.id.codeLbl)).getText().toString());
            assertEquals(View.VISIBLE, main.findViewById(R.id.noAuthCodePanel).getVisibility());
            // The token lives under otpKey in the tokens preferences file, and deletion clears it.
            assertNull(main.getSharedPreferences("tokens", Context.MODE_PRIVATE).getString("otpKey", null));
            // The default here is true, so reading false proves the key was written as false
            // rather than removed.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_two_factor_auth", true));
        }
    }

    /** The device's part: a back camera whose preview frame shows the QR code; returns the finished scanner. */
    private static Activity scanQrCode(Intent intent, String text) throws Exception {
        // Camera 0 is registered as back-facing so the scanner has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Granting CAMERA up front keeps the scanner from stopping to ask for it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanUserTokenActivity screen = Robolectric.buildActivity(ScanUserTokenActivity.class, intent).setup().get();
        SurfaceView preview = screen.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied first so one that changes the holder's list during
        // surfaceCreated cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        CaptureFragment fragment = (CaptureFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The camera manager keeps its Camera in a private field named camera, read here by
        // reflection.
        Camera camera = ReflectionHelpers.getField(fragment.getCameraManager(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is square, so its side is the shorter preview dimension; a 640×480 preview,
        // say, gets a 480×480 code in its top-left corner.
        int side = Math.min(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // The frame follows the NV21 layout: a luminance plane of width×height bytes, then half as
        // many chroma bytes, so 640×480 needs 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is the neutral chroma value, keeping the frame grey-scale; the loop below overwrites
        // only the luminance plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixels outside the code's square stay white (255), giving the code a light
                // margin to its right or below.
                boolean dark = x < side && y < side && qr.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        long giveUp = System.currentTimeMillis() + 10_000L;
        // Decoding runs on its own thread, so the loop alternates idling the looper with short
        // sleeps; after 10 s it returns the screen whether or not it finished.
        while (!screen.isFinishing() && System.currentTimeMillis() < giveUp) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return screen;
    }

    /** RFC 6238 with its defaults (HMAC-SHA1, 30 s steps, 6 digits), as RFC 4226 truncates. */
    private static String totp(long millis) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(KEY, "HmacSHA1"));
        // The counter is the number of whole 30 s steps since the epoch as 8 big-endian bytes;
        // 59_000 ms gives 1 and 60_000 ms gives 2.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30_000L).array());
        // An HMAC-SHA1 result has 20 bytes, so h[19] is the last; its low four bits give an offset
        // from 0 to 15, which keeps h[o + 3] in range.
        int o = h[19] & 0xf;
        // Masking the first byte with 0x7f drops the sign bit, so bin is a non-negative 31-bit
        // number.
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // Only the last six decimal digits are kept, left-padded with zeros, so a remainder of
        // 1234 shows as 001234.
        return String.format("%06d", bin % 1_000_000);
    }
}
