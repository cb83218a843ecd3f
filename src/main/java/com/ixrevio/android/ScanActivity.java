/*
 * Scanner screen built on CaptureActivity. onHandleResult receives the decoded text, asks the
 * server which object the barcode belongs to, and then routes the resulting Barcode according to
 * the scan mode read from the launching intent. In the default mode it opens the detail screen for
 * a sample, sample series or storage layer. In move mode it accepts only a storage layer barcode,
 * loads that layer and moves the object passed in the "movableObject" extra into it; grid layers
 * instead open a box view so the user can choose a position. In listener mode it loads the scanned
 * sample, hands it to a SampleScanListener and finishes. Errors show a dialog whose OK button
 * restarts the camera preview, and some move failures also restart it after 1.5 seconds.
 */
package com.ixrevio.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.barcode.zxing.CaptureActivity;
import com.ixrevio.android.inventory.SampleActivity;
import com.ixrevio.android.inventory.SampleSeriesActivity;
import com.ixrevio.android.inventory.StorageLayerActivity;
import com.ixrevio.android.inventory.StorageLayerBoxViewActivity;
import com.ixrevio.android.inventory.model.Barcode;
import com.ixrevio.android.inventory.model.BarcodeType;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.inventory.model.SampleSeries;
import com.ixrevio.android.inventory.model.StorageLayer;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.ixrevio.android.util.DialogUtils;
import com.ixrevio.android.util.NetUtils;
import com.google.zxing.Result;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScanActivity extends CaptureActivity {

    private static final String TAG = "ScanActivity";
    Context mCtx;

    /**
     * Reread from the intent on every scan result; stays 0 until the first result.
     */
    private int mScanMode = 0;

    /**
     * Held weakly so this activity does not keep the listener alive; get() may return null, and
     * getSampleForListener checks for that.
     */
    private WeakReference<SampleScanListener> mScanResultListener;

    /**
     * Serializable so that a listener can travel as the "scannerListener" intent extra that
     * onCreate reads.
     */
    public interface SampleScanListener extends Serializable {
        void onScanResult(Sample sample);
    }

    public interface ScannerCallback {
        void saveScannedBarcode(BarcodeType barcodeType, Object object);
    }


    /**
     * Replaces whatever listener onCreate took from the extras.
     */
    public void setScanResultListener(WeakReference<SampleScanListener> listener) {
        this.mScanResultListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Serializable listener = extras.getSerializable("scannerListener");
            // instanceof is false for null and for any other type, so in those cases the field
            // stays null and no listener is called.
            if (listener instanceof SampleScanListener) {
                mScanResultListener =
                        new WeakReference<>((SampleScanListener) listener);
            }
        }
    }

    @Override
    protected void onHandleResult(Result result) {
        String resultString = result.getText();
        // A missing "pref_scan_mode" extra yields 0.
        mScanMode = getIntent().getIntExtra("pref_scan_mode", 0);
        // Surrounding whitespace is trimmed before the server lookup.
        retrieveDataFromBarcode(resultString.trim());
    }

    private void retrieveDataFromBarcode(String barcodeText) {
        ELabRestClient.retrieveDataFromBarcode(this, barcodeText,
                new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A response without the expected fields throws JSONException and is reported
                    // as an unknown barcode.
                    Barcode result = Barcode.fromJSON(response);
                    relayDataToActivities(result);
                } catch (JSONException e) {
                    Log.e(getClass().toString(), e.getMessage());
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),
                            getResources().getString(R.string.error_unknown_barcode));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Only statuses 401 to 499 count as an unknown barcode here; for example 404 shows
                // that dialog, while 400 or 500 go to the base handler's default handling.
                if (statusCode > 400 && statusCode < 500) {
                    showFailureDialog(
                            getResources().getString(R.string.dialog_title_barcode_retrival_error),
                            getResources().getString(R.string.error_unknown_barcode));
                } else {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            }
        });
    }

    private void relayDataToActivities(Barcode barcode) {
        int scanMode = mScanMode;
        // 1: move an object to the scanned layer, 2: pick a sample for the listener
        if (scanMode == Constants.PREF_SCAN_MODE_MOVE) {
            handleMoveMode(barcode);
        } else if (scanMode == Constants.PREF_SCAN_MODE_LISTENER) {
            retrieveListenerObjectByBarcode(barcode);
        } else {
            Intent intent;
            // Barcode types other than the three below, in the default mode, only produce the
            // unknown barcode dialog.
            switch (barcode.getType()) {
                case SAMPLE:
                    intent = new Intent(mCtx, SampleActivity.class);
                    // Each target screen reads its id under its own extra key, here "sampleID",
                    // and the two flags below tell it how it was opened.
                    intent.putExtra("sampleID", barcode.getId());
                    intent.putExtra("obtainedViaBarcode", true);
                    intent.putExtra("activityLaunchedFromRoot",true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
                    break;
                case SAMPLESERIES:
                    intent = new Intent(mCtx, SampleSeriesActivity.class);
                    intent.putExtra("sampleSeriesID", barcode.getId());
                    intent.putExtra("obtainedViaBarcode", true);
                    intent.putExtra("activityLaunchedFromRoot",true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
                    break;
                case STORAGELAYER:
                    intent = new Intent(mCtx, StorageLayerActivity.class);
                    intent.putExtra("storageLayerID", barcode.getId());
                    intent.putExtra("obtainedViaBarcode", true);
                    intent.putExtra("activityLaunchedFromRoot",true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_enter_bottom, R.anim.anim_do_nothing);
                    break;
                default:
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),
                            getResources().getString(R.string.error_unknown_barcode));
                    break;
            }
        }
    }

    private void retrieveListenerObjectByBarcode(Barcode barcode) {
        // Listener mode accepts only sample barcodes; other types show an alert, and the activity
        // stays open so the user can scan again.
        if (barcode.getType() == BarcodeType.SAMPLE) {
            getSampleForListener(barcode.getId());
        } else {
            String alertTitle = mCtx.getString(R.string.alert_title_invalid_object_scanned);
            String alertMessage = mCtx.getString(R.string.alert_message_non_sample_scanned);
            DialogUtils.Companion.showAlert(mCtx, alertTitle, alertMessage);
        }
    }

    private void getSampleForListener(int sampleId) {
        String authToken = ELabAccount.getAuthToken(mCtx);

        Call<Sample> call = NetworkClient.getSampleService().getSampleByID(authToken, sampleId,
                null);

        call.enqueue(new Callback<Sample>() {
            @Override
            public void onResponse(Call<Sample> call, Response<Sample> response) {
                Sample sample = response.body();
                // Requires both a 2xx status and a parsed body before the sample is delivered.
                if (response.isSuccessful() && sample != null) {
                    SampleScanListener scanListener =
                            mScanResultListener != null ? mScanResultListener.get() : null;
                    if (scanListener != null) {
                        scanListener.onScanResult(sample);
                    }
                    // The activity finishes even if the listener has already been collected and
                    // nothing received the sample.
                    finish();
                } else {
                    String alertTitle;
                    String alertMessage;

                    // 403 and 404 get the same unknown sample or permission message; every other
                    // status gets the generic unexpected error.
                    if (response.code() == 403 || response.code() == 404) {
                        alertTitle = mCtx.getString(R.string.dialog_message_unknown_sample_error);
                        alertMessage = mCtx.getString(R.string.dialog_message_sample_permission_denied_error);
                    } else {
                        alertTitle = mCtx.getString(R.string.error_title_unexpected_error);
                        alertMessage = mCtx.getString(R.string.error_message_unexpected_error);
                    }

                    DialogUtils.Companion.showAlert(mCtx, alertTitle, alertMessage);
                }
            }

            @Override
            public void onFailure(Call<Sample> call, Throwable t) {
                // Retrofit calls this when no HTTP response was obtained, such as on a network
                // error, so the alert text is derived from the throwable.
                Log.e(TAG, "Failed to get sample", t);
                String alertTitle = NetUtils.generateRequestErrorTitle(mCtx, t);
                String alertMessage = NetUtils.generateRequestErrorMessage(mCtx, t);

                DialogUtils.Companion.showAlert(mCtx, alertTitle, alertMessage);
            }
        });
    }

    private void handleMoveMode(Barcode barcode) {
        if (barcode.getType() == BarcodeType.STORAGELAYER) {
            // The object to move comes from the launching intent; if it is absent,
            // attemptMoveToStorageLayer matches none of its branches and nothing is moved.
            Object movable = getIntent().getSerializableExtra("movableObject");
            getStorageLayerInfo(barcode.getId(), movable);
        } else {
            showFailureDialog(getResources().getString(R.string.info),
                    getResources().getString(R.string.toast_inform_must_scan_storage_layer));
        }
    }

    private void getStorageLayerInfo(int layerId, final Object movable) {
        Call<StorageLayer> call = NetworkClient.getStorageService().getStorageLayerByID(
                ELabAccount.getAuthToken(this), layerId,
                "storage,managers,location,samples,storageLayers");
        call.enqueue(new Callback<StorageLayer>() {
            @Override
            public void onResponse(Call<StorageLayer> call, Response<StorageLayer> response) {
                // A 2xx with a body proceeds to the move, 401 to 499 shows the layer permission
                // message, and anything else, including 400, shows the generic error.
                if (response.isSuccessful() && response.body() != null) {
                    attemptMoveToStorageLayer(response.body(), movable);
                } else if (response.code() > 400 && response.code() < 500) {
                    showFailureDialog(getResources().getString(R.string.info),
                            getResources()
                                    .getString(R.string.dialog_message_storage_layer_permission_denied_error));
                } else {
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),
                            getResources().getString(R.string.error_message_unexpected_error));
                }
            }

            @Override
            public void onFailure(Call<StorageLayer> call, Throwable t) {
                String alertTitle = NetUtils.generateRequestErrorTitle(mCtx, t);
                String alertMessage = NetUtils.generateRequestErrorMessage(mCtx, t);
                showFailureDialog(alertTitle, alertMessage);
            }
        });
    }

    private void attemptMoveToStorageLayer(StorageLayer storageLayer, Object movableObject) {
        // A grid layer needs a slot, so samples and series go to the box view in MOVE mode instead
        // of being moved directly at position 0.
        if (storageLayer.isGrid() && !(movableObject instanceof StorageLayer)) {
            Intent intent = new Intent(this, StorageLayerBoxViewActivity.class);
            Bundle bundle = new Bundle();
            if (movableObject instanceof Sample) {
                bundle.putSerializable("sampleSerialized", (Sample) movableObject);
            } else if (movableObject instanceof SampleSeries) {
                bundle.putSerializable("seriesSerialized", (SampleSeries) movableObject);
            } else if (movableObject instanceof StorageLayer) {
                bundle.putSerializable("storageLayerSerialized",
                        (StorageLayer) movableObject);
            } else {
                // Any other type, including null, returns without starting anything, so the
                // scanner screen simply remains.
                return;
            }

            bundle.putSerializable(
                    "storageLayerSerialized", storageLayer);
            bundle.putSerializable("storageLayerViewMode",
                    StorageLayerBoxViewActivity.BoxViewMode.MOVE);
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_FORWARD_RESULT passes the box view's result straight to whoever
            // started this scanner.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        } else if (movableObject instanceof Sample) {
            String sampleId = String.valueOf(((Sample) movableObject).getSampleID());
            String name = storageLayer.getName();
            // Non-grid layers have no slots, so position 0 is sent.
            moveSample(sampleId, storageLayer, 0, name);
        } else if (movableObject instanceof SampleSeries) {
            String seriesId = String.valueOf(((SampleSeries) movableObject).getSeriesID());
            String name = storageLayer.getName();
            moveSampleSeries(seriesId, storageLayer, 0, name);
        } else if (movableObject instanceof StorageLayer) {
            int layerId = ((StorageLayer) movableObject).getStorageLayerID();
            // Layers are moved by id, with no position.
            moveStorageCompartment(layerId, storageLayer);
        }
    }

    private void moveSample(String sampleId, final StorageLayer storageLayer, int position,
                            final String layerName) {
        ELabRestClient.moveSampleToLayer(this, sampleId, String.valueOf(
                storageLayer.getStorageLayerID()), position, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    // checkStatusCode can throw HttpResponseException, and the catch below turns
                    // its status into a dialog: 403 means permission denied, anything else means
                    // an unknown layer.
                    ELabRestClient.checkStatusCode(statusCode);

                    if (statusCode == 200 || statusCode == 204) {
                        Toast.makeText(mCtx, "Sample moved to " + layerName,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Any status that passes checkStatusCode ends the scanner with a success
                    // result, while only 200 and 204 show the toast.
                    setResult(Constants.ACTIVITY_RESULT_CODE_SUCCESS);
                    finish();

                } catch (HttpResponseException e) {
                    Log.e(getClass().toString(), e.getMessage());
                    if (e.getStatus() == 403) {
                        showFailureDialog(getResources().getString(R.string.info),
                                getResources()
                                        .getString(R.string.dialog_message_storage_layer_permission_denied_error));
                    } else {
                        showFailureDialog(getResources().getString(R.string.info),
                                getResources()
                                        .getString(R.string.dialog_message_unknown_storage_layer_error));
                    }
                } catch (Exception e) {
                    // Any other exception is only logged; no dialog is shown and the activity
                    // stays open.
                    Log.e(getClass().toString(), e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                // 401 gets a dedicated move permission message, and all other statuses go to the
                // base handler.
                if (statusCode == 401) {
                    showFailureDialog(getResources()
                                    .getString(R.string.dialog_title_permission_denied),
                            getResources().getString(
                                    R.string.dialog_message_storage_layer_move_permission_denied_error));
                } else {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                // Runs after either branch, so the camera resumes scanning 1.5 seconds after a
                // failure.
                restartPreviewAfterDelay(1500L);
            }
        });
    }


    private void moveSampleSeries(String seriesId, final StorageLayer storageLayer, int position,
                                  final String layerName) {
        ELabRestClient.moveSampleSeriesToLayer(this, seriesId, String.valueOf(storageLayer.getStorageLayerID()),
                position, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    ELabRestClient.checkStatusCode(statusCode);

                    if (statusCode == 200 || statusCode == 204) {
                        String message = getResources()
                                .getString(R.string.toast_message_series_moved, layerName);
                        Toast.makeText(mCtx, message, Toast.LENGTH_SHORT).show();
                    }
                    setResult(Constants.ACTIVITY_RESULT_CODE_SUCCESS);
                    finish();

                } catch (HttpResponseException e) {
                    Log.e(getClass().toString(), e.getMessage());
                    if (e.getStatus() == 403) {
                        showFailureDialog(getResources().getString(R.string.info),
                                getResources()
                                        .getString(R.string.dialog_message_storage_layer_permission_denied_error));
                    } else {
                        showFailureDialog(getResources().getString(R.string.info),
                                getResources()
                                        .getString(R.string.dialog_message_unknown_storage_layer_error));
                    }
                } catch (Exception e) {
                    Log.e(getClass().toString(), e.getMessage());
                }
            }

            // This override handles the variant that carries a parsed JSON error body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Log.e(TAG, "Move sample series failed", throwable);
                if (statusCode == 401) {
                    showFailureDialog(getResources()
                                    .getString(R.string.dialog_title_permission_denied),
                            getResources().getString(
                                    R.string.dialog_message_storage_layer_move_permission_denied_error));
                } else {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }


    private void moveStorageCompartment(int movedCompartmentId,
                                        final StorageLayer targetStorageLayer) {
        ELabRestClient.moveStorageLayerCompartment(this, movedCompartmentId,
                targetStorageLayer.getStorageLayerID(),
                new CustomJsonHttpResponseHandler(mCtx) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Toast.makeText(mCtx,
                                getResources()
                                        .getString(R.string.toast_message_compartment_moved,
                                                targetStorageLayer.getName()), Toast.LENGTH_SHORT).show();
                        // Returns UPDATE_REQUIRED rather than SUCCESS, which lets the caller tell
                        // a compartment move apart from a sample or series move.
                        setResult(Constants.ACTIVITY_RESULT_CODE_UPDATE_REQUIRED);
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        Log.e(TAG, "Move storage compartment failed", throwable);
                        // Status mapping: 401 means no permission to move the compartment, 400
                        // means the move is invalid, 404 means an unknown layer, and any other
                        // status goes to the base handler.
                        if (statusCode == 401) {
                            showFailureDialog(getResources()
                                            .getString(R.string.dialog_title_permission_denied),
                                    getResources()
                                            .getString(R.string.dialog_message_storage_layer_move_compartment_permission_denied_error));
                        } else if (statusCode == 400) {
                            showFailureDialog(getResources()
                                            .getString(R.string.info),
                                    getResources()
                                            .getString(R.string.dialog_message_storage_layer_move_compartment_invalid));
                        } else if (statusCode == 404) {
                            showFailureDialog(getResources()
                                            .getString(R.string.info),
                                    getResources()
                                            .getString(R.string.dialog_message_unknown_storage_layer_error));
                        } else {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        // As in moveSample, the camera resumes 1.5 seconds after any failure.
                        restartPreviewAfterDelay(1500L);
                    }
                });
    }

    private void showFailureDialog(String title, String message) {

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_elab)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A zero delay restarts scanning as soon as the user acknowledges the
                        // error.
                        restartPreviewAfterDelay(0L);
                    }
                })
                .create()
                .show();
    }

    /*********************************************************************************************
     * Info screen
     ********************************************************************************************/
    public void showScanHelpScreen(View v) {
        // The View parameter matches the signature required for a layout onClick handler.
        Intent i = new Intent(this, ScanInfoActivity.class);
        startActivity(i);
    }
}
