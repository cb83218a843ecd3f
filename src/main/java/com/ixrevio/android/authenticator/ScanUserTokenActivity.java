/*
 * Barcode scanner screen that accepts only QR codes holding a valid token URI and returns the URI
 * to its caller. It builds on CaptureActivity by supplying the formats, the result display time
 * and the prompt text. onHandleResult either finishes with the URI as a result extra or shows an
 * error and resumes scanning.
 */
package com.ixrevio.android.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.ixrevio.android.R;
import com.ixrevio.android.ScanInfoActivity;
import com.ixrevio.android.barcode.zxing.CaptureActivity;
import com.ixrevio.android.barcode.zxing.DecodeFormatManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collection;

public class ScanUserTokenActivity extends CaptureActivity {

    /**
     * Extra key under which the scanned URI is returned; AuthenticatorFragment reads the result
     * with this same key.
     */
    public static final String KEY_USER_TOKEN_URI = "userTokenUri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Blocks screenshots of the camera preview while a secret QR code is being scanned.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected Collection<BarcodeFormat> onSupplyBarcodeFormats() {
        return DecodeFormatManager.QR_CODE_FORMATS;
    }

    @Override
    protected long onSupplyResultDurationMillis() {
        // Passed to CaptureActivity as the result display time, here 500 milliseconds.
        return 500;
    }

    @Override
    protected String onSupplyCustomPromptMessage() {

        String appName = getResources().getString(R.string.app_name);
        return getResources().getString(R.string.prompt_scan_user_token, appName);
    }

    @Override
    protected void onHandleResult(Result rawResult) {
        // Only the decoded text is used, and it is parsed once here just to check it. The caller
        // parses it again from the extra.
        String recognized = rawResult.getText();

        try {
            // Validates the scanned URI; throws if it is not a token
            new Token(recognized);

            Intent i = new Intent();
            i.putExtra(KEY_USER_TOKEN_URI, recognized);
            setResult(Activity.RESULT_OK, i);
            finish();

        } catch (Token.TokenUriInvalidException e) {
            // A non-token QR code keeps the activity open, shows an error, and restarts the
            // preview after 1,500 milliseconds so the user can try again.
            setStatus(getResources().getString(R.string.error_unknown_barcode));
            restartPreviewAfterDelay(1500);
        }

    }

    /**
     * Public and taking a View, so it can be bound as a click handler from the layout.
     */
    public void showScanHelpScreen(View v) {
        Intent intent = new Intent(this, ScanInfoActivity.class);
        startActivity(intent);
    }
}
