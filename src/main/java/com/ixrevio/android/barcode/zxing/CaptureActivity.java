package com.ixrevio.android.barcode.zxing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ixrevio.android.R;
import com.ixrevio.android.scanner.CaptureFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collection;

/**
 * A full-screen barcode scanner. The screen is a CaptureFragment, so activity and fragment scan
 * the same way; what the fragment asks of its subclass is asked of this activity's subclass.
 */
public abstract class CaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ScanFragment())
                    .commitNow();
        }
    }

    /**
     * Receives each decoded barcode. Scanning then waits until restartPreviewAfterDelay is called.
     */
    protected abstract void onHandleResult(Result result);

    /**
     * @return the formats to look for, or null for every format
     */
    protected Collection<BarcodeFormat> onSupplyBarcodeFormats() {
        return null;
    }

    /**
     * How long the scanned text is shown before onHandleResult; as in CaptureFragment.
     */
    protected long onSupplyResultDurationMillis() {
        return 1500L;
    }

    /**
     * @return a text to show instead of the default status, or null
     */
    protected String onSupplyCustomPromptMessage() {
        return null;
    }

    /**
     * Called when the help text under the preview is tapped.
     */
    public abstract void showScanHelpScreen(View v);

    /**
     * Scans again after the given delay (0 or less: at once).
     */
    public void restartPreviewAfterDelay(long delayMS) {
        CaptureFragment fragment = scanFragment();
        if (fragment != null) {
            fragment.restartPreviewAfterDelay(delayMS);
        }
    }

    /**
     * Shows the text in the status line under the preview.
     */
    public void setStatus(String status) {
        CaptureFragment fragment = scanFragment();
        View view = fragment != null ? fragment.getView() : null;
        if (view != null) {
            ((TextView) view.findViewById(R.id.status_view)).setText(status);
        }
    }

    private CaptureFragment scanFragment() {
        return (CaptureFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The scanner fragment of a CaptureActivity: hands every question and result to it.
     */
    public static class ScanFragment extends CaptureFragment {

        private CaptureActivity host() {
            return (CaptureActivity) requireActivity();
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            getMHelpTextView().setOnClickListener(v -> host().showScanHelpScreen(v));
            return view;
        }

        @Override
        public void onHandleResult(@NonNull Result result) {
            host().onHandleResult(result);
        }

        @Override
        public Collection<BarcodeFormat> onSupplyBarcodeFormats() {
            return host().onSupplyBarcodeFormats();
        }

        @Override
        public long onSupplyResultDurationMillis() {
            return host().onSupplyResultDurationMillis();
        }

        @Override
        public String onSupplyCustomPromptMessage() {
            return host().onSupplyCustomPromptMessage();
        }
    }
}
