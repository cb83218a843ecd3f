/*
 * Shows one storage layer as a grid of circles, one per position, and either opens a sample's
 * screen on tap or moves the selected sample or series to the tapped position. onCreate reads the
 * mode, the selection and the layer from intent extras; fillSampleListMap keys the layer's samples
 * by position label and calls buildStorageGrid, which sizes the GridLayout, inflates one cell per
 * position through buildGrid and attaches click listeners through addChildActions. positionMap and
 * sampleListItemMap are shared state keyed by the label text shown in each cell, and the click
 * handler reads that text back to look up both. A successful move sets a success result and closes
 * the screen.
 */
package com.ixrevio.android.inventory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixrevio.android.Constants;
import com.ixrevio.android.AttributedCircleView;
import com.ixrevio.android.R;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.inventory.model.Location;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.inventory.model.SampleSeries;
import com.ixrevio.android.inventory.model.SampleShort;
import com.ixrevio.android.inventory.model.StorageDimension;
import com.ixrevio.android.inventory.model.StorageLayer;
import com.ixrevio.android.inventory.model.StorageNumbering;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.util.NetUtils;
import com.ixrevio.android.util.StorageLayerHeaderConverter;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StorageLayerBoxViewActivity extends AppCompatActivity{

    Context mCtx;
    BoxViewMode mCurrentMode;

    TextView mTitle;
    GridLayout gl;
    StorageLayer mStorageLayer;
    TextView storageLayerFullPath;

    /**
     * Maps each cell label to its zero-based grid index, stored as a decimal string; filled by
     * buildGrid and read when a cell is tapped in MOVE mode.
     */
    Map<String, String> positionMap;
    /**
     * Maps cell labels to the samples stored there; only occupied positions have entries, and it
     * is cleared and refilled on every fillSampleListMap call.
     */
    Map<String, SampleShort> sampleListItemMap;

    /**
     * The selection to highlight and to move, taken from intent extras; either may be null, and
     * when both are set the sample takes precedence.
     */
    Sample currentlySelectedSample;
    SampleSeries currentlySelectedSampleSeries;

    /**
     * NORMAL opens the tapped sample's screen; MOVE sends the selection to the tapped position.
     */
    public enum BoxViewMode {
        NORMAL, MOVE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        setContentView(R.layout.activity_storage_layer_boxview);

        if(getIntent().getExtras() != null) {
            // getSerializableExtra returns null when the extra is absent, which the fallback below
            // turns into NORMAL.
            mCurrentMode = (BoxViewMode) getIntent().getSerializableExtra("storageLayerViewMode");
        }

        // If for some reason BoxViewMode was not passed over, set to NORMAL mode
        if(mCurrentMode == null) {
            mCurrentMode = BoxViewMode.NORMAL;
        }

        // Both extras are optional; null means nothing is highlighted and a MOVE tap does nothing.
        currentlySelectedSample = (Sample) getIntent().getSerializableExtra("sampleSerialized");
        currentlySelectedSampleSeries = (SampleSeries) getIntent().getSerializableExtra("seriesSerialized");

        // Title
        mTitle = findViewById(R.id.textview_storage_boxview_title);
        switch (mCurrentMode) {
            case NORMAL:
                mTitle.setText(getResources().getString(R.string.title_storage_boxview_normal_mode));
                break;
            case MOVE:
                mTitle.setText(getResources().getString(R.string.title_storage_boxview_move_mode));
                break;
        }

        gl = findViewById(R.id.grid_sample_collection);
        storageLayerFullPath = findViewById(R.id.textview_storage_layer_full_path);
        gl.setUseDefaultMargins(true);

        positionMap = new HashMap<>();
        sampleListItemMap = new HashMap<String, SampleShort>();
        // The layer extra is required here, since getFullLocationString and fillSampleListMap
        // dereference it without a null check.
        mStorageLayer = (StorageLayer) getIntent().getSerializableExtra("storageLayerSerialized");
        storageLayerFullPath.setText(getFullLocationString(mStorageLayer));
        fillSampleListMap(mStorageLayer);
     }

    /**
     * The View parameter is unused; the method only closes the screen.
     */
    public void finishActivity(View view) {
        finish();
    }

    /**
     * position is the zero-based grid index and is sent as position + 1 because server positions
     * are one-based, so the first cell is sent as 1. displayPositionString is the cell label and
     * is used only in the toast.
     */
    private void moveSample(String sampleID, final StorageLayer destination, int position, final String displayPositionString) {

        ELabRestClient.moveSampleToLayer(this, sampleID, String.valueOf(destination.getStorageLayerID()), position + 1, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Toast.makeText(mCtx, "Sample moved to "+destination.getName()+", position "+displayPositionString ,Toast.LENGTH_SHORT).show();
                    // The result is set before finish so the calling screen receives the success
                    // code.
                    setResult(Constants.ACTIVITY_RESULT_CODE_SUCCESS);
                    finish();
                } catch (Exception ex) {
                    Log.e(getClass().toString(), ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // 403, 409 and 500 show a dialog that leaves the screen open so another position
                // can be chosen; every other failure code goes to the handler's default handling.
                if(statusCode == 403 ) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),getResources().getString(R.string.dialog_message_storage_layer_move_permission_denied_error), false);
                }else if(statusCode == 409 ) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),getResources().getString(R.string.dialog_message_storage_layer_move_conflict_error), false);
                } else if (statusCode == 500 ){
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),getResources().getString(R.string.error_message_unexpected_error), false);
                } else {
                    super.onFailure(statusCode, headers, e, response);
                }
            }
        });
    }

    /**
     * Same flow as moveSample, but for a whole series and its series endpoint.
     */
    private void moveSampleSeries(String seriesID, final StorageLayer destination, int position, final String displayPositionString) {

        ELabRestClient.moveSampleSeriesToLayer(this, seriesID, String.valueOf(destination.getStorageLayerID()), position + 1, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Toast.makeText(mCtx, "Series moved to "+destination.getName()+", position "+displayPositionString ,Toast.LENGTH_SHORT).show();
                    setResult(Constants.ACTIVITY_RESULT_CODE_SUCCESS);
                    finish();
                } catch (Exception ex) {
                    Log.e(getClass().toString(), ex.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                if(statusCode == 403 ) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),getResources().getString(R.string.dialog_message_storage_layer_move_permission_denied_error), false);
                } else if(statusCode == 409 ) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),getResources().getString(R.string.dialog_message_storage_layer_move_conflict_error), false);
                } else if (statusCode == 500 ){
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),getResources().getString(R.string.error_message_unexpected_error), false);
                } else {
                    super.onFailure(statusCode, headers, e, response);
                }
            }
        });
    }

    /**
     * Converts each sample's one-based position to a zero-based index and then to a label with the
     * same converter and numbering that buildGrid uses, so the keys match cell text; a sample at
     * position 1 maps to index 0 and the first cell's label. Two samples with the same position
     * leave only the later one in the map.
     */
    private void fillSampleListMap(StorageLayer storageLayer) {
        List<SampleShort> sampleListCopy = storageLayer.getSampleList();
        int rowCount = storageLayer.getDimension().getRows().getCount();
        int colCount = storageLayer.getDimension().getColumns().getCount();
        final StorageNumbering rowNumbering = storageLayer.getDimension().getRows().getNumbering();
        final StorageNumbering columnNumbering = storageLayer.getDimension().getColumns().getNumbering();
        sampleListItemMap.clear();
        for (int j=0;j<sampleListCopy.size();j++){
            final String gridPosition = StorageLayerHeaderConverter.stringForGridPosition(sampleListCopy.get(j).getPosition() - 1, rowCount, colCount, rowNumbering, columnNumbering);
            sampleListItemMap.put(gridPosition, sampleListCopy.get(j));
        }
        // Rebuilding here makes this method the single entry point for redrawing after the layer
        // changes.
        buildStorageGrid(storageLayer);
    }

    /**
     * Prefixes the layer name with the location text and " - "; with no location, or an empty
     * location string, only the name is returned.
     */
    private String getFullLocationString(StorageLayer layer) {
        String fullPath ="";

        final Location location = layer.getLocation();
        if (location != null){
            String possibleFullLoc = location.toString();

            if(!possibleFullLoc.isEmpty()) {
                fullPath = possibleFullLoc + " - ";
            }
        }
        fullPath = fullPath.concat(layer.getName());
        return fullPath;
    }


    /**
     * Fetches the layer again with its related data included; on success it replaces mStorageLayer
     * and rebuilds the grid.
     */
    private void retrieveStorageLayerByID(int storageLayerID) {
        final Call<StorageLayer> sampleCall = NetworkClient
                .getStorageService()
                .getStorageLayerByID(ELabAccount.getAuthToken(this), storageLayerID, "storage,managers,location,samples,storageLayers");

        sampleCall.enqueue(new Callback<StorageLayer>() {
            @Override
            public void onResponse(Call<StorageLayer> call, Response<StorageLayer> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mStorageLayer = response.body();
                    fillSampleListMap(mStorageLayer);
                } else {
                    // An unsuccessful status or an empty body shows an error that closes the
                    // screen on dismiss, since the grid may no longer match the server.
                    handleResponse(response.code(), true);
                }
            }

            @Override
            public void onFailure(Call<StorageLayer> call, Throwable t) {
                // Network-level failures also close the screen after the dialog.
                String title, message;
                title = NetUtils.generateRequestErrorTitle(mCtx, t);
                message = NetUtils.generateRequestErrorMessage(mCtx, t);
                showFailureDialog(title, message, true );
            }
        });
    }

    /**
     * removeAllViews keeps a reload from appending a second set of cells.
     */
    private void buildStorageGrid(StorageLayer storageLayer) {
        gl.removeAllViews();

        StorageDimension dimension = storageLayer.getDimension();
        int columnCount = dimension.getColumns().getCount();
        int rowCount = dimension.getRows().getCount();

        // For a transposed layer the grid dimensions are swapped and children fill down columns,
        // while buildGrid still adds them storage row by storage row; a 2-row by 3-column layer
        // becomes a grid of 2 columns and 3 rows, with storage row 0 filling grid column 0.
        if(storageLayer.isTransposed()){
            gl.setColumnCount(rowCount);
            gl.setRowCount(columnCount);
            gl.setOrientation(GridLayout.VERTICAL);
        } else {
            gl.setColumnCount(columnCount);
            gl.setRowCount(rowCount);
            gl.setOrientation(GridLayout.HORIZONTAL);
        }

        buildGrid(storageLayer);
        // Listeners are attached only after buildGrid because addChildActions walks the grid's
        // existing children.
        addChildActions();
    }

    private void buildGrid(StorageLayer storageLayer) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);

        // Set the item background to selectable item background
        TypedArray a = obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
        // Resolves the theme attribute to a drawable resource ID; the TypedArray must be recycled
        // after reading.
        int defaultItemBackgroundResourceId = a.getResourceId(0, 0);
        a.recycle();

        int rows = storageLayer.getDimension().getRows().getCount();
        int cols = storageLayer.getDimension().getColumns().getCount();
        final StorageNumbering rowNumbering = storageLayer.getDimension().getRows().getNumbering();
        final StorageNumbering columnNumbering = storageLayer.getDimension().getColumns().getNumbering();

        // position counts cells in row-major order from 0 to rows*cols - 1; in an 8-row by
        // 12-column box, row 1, column 0 is position 12.
        int position = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // The label depends on position, the dimension counts and both numbering styles;
                // it becomes both the cell text and the map key.
                final String gridPosition = StorageLayerHeaderConverter.stringForGridPosition(position, rows, cols, rowNumbering, columnNumbering);

                RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.view_circleview, gl, false);
                TextView circleViewText = (TextView) relativeLayout.findViewById(R.id.circleview_textview);
                AttributedCircleView attributedCircleView = (AttributedCircleView) relativeLayout.findViewById(R.id.view_attributed_circleview);

                positionMap.put(gridPosition, String.valueOf(position));
                attributedCircleView.setCircleBorderCol(Color.BLACK);
                SampleShort s = sampleListItemMap.get(gridPosition);
                attributedCircleView.setBackgroundColor(Color.TRANSPARENT);
                // Applied to every cell so that both empty and occupied cells show touch feedback.
                attributedCircleView.setBackgroundResource(defaultItemBackgroundResourceId);
                if (s != null) {
                    // Highlight the selected sample, or the samples of the selected series.
                    if(currentlySelectedSample != null) {
                        // Samples are matched by ID; series members are matched below by barcode
                        // instead.
                        if(s.getSampleID() == currentlySelectedSample.getSampleID()) {
                            attributedCircleView.setRectBorderWidth(10.0f);
                            attributedCircleView.setRectBorderCol(Color.RED);
                        }
                    } else if (currentlySelectedSampleSeries != null) {
                        List<SampleShort> list = currentlySelectedSampleSeries.getSamples();
                        for (SampleShort seriesSample : list) {
                            if(s.getBarcode().equals(seriesSample.getBarcode())) {
                                attributedCircleView.setRectBorderWidth(10.0f);
                                attributedCircleView.setRectBorderCol(Color.RED);
                            }
                        }
                    }

                    // Sample type colors are read as three hex digits and expanded before
                    // Color.parseColor, which needs the six-digit form.
                    String backgroundColHex = s.getSampleType().getBackgroundColor();
                    String foregroundColHex = s.getSampleType().getForegroundColor();

                    String backgroundColor6Digit = parseThreeDigitColorStringToSixDigit(backgroundColHex);
                    String foregroundColor6Digit = parseThreeDigitColorStringToSixDigit(foregroundColHex);
                    attributedCircleView.setCircleColor(Color.parseColor(backgroundColor6Digit));
                    circleViewText.setTextColor(Color.parseColor(foregroundColor6Digit));
                } else {
                    attributedCircleView.setCircleColor(Color.WHITE);
                    attributedCircleView.setRectBorderCol(Color.TRANSPARENT);
                    attributedCircleView.setRectBorderWidth(0.0f);
                    circleViewText.setTextColor(ContextCompat.getColor(mCtx, android.R.color.black));
                }

                // The click handler looks cells up by this text, so changing its format breaks the
                // lookups in both maps.
                circleViewText.setText(gridPosition);
                circleViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                attributedCircleView.setCircleBorderWidth(5.0f);
                attributedCircleView.requestRedraw();

                gl.addView(relativeLayout);
                position += 1;
            }
        }

    }

    /**
     * Each listener captures its own cell's TextView and reads the label at tap time to find the
     * sample or grid index.
     */
    private void addChildActions() {
        int childCount = gl.getChildCount();
        for (int i=0; i<childCount; i++) {
            final RelativeLayout circleLayout = (RelativeLayout) gl.getChildAt(i);
            final TextView circleText = (TextView) circleLayout.findViewById(R.id.circleview_textview);
            circleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String txt = (String) circleText.getText();
                    if(mCurrentMode == BoxViewMode.NORMAL) {
                        SampleShort s = sampleListItemMap.get(txt);
                        // In NORMAL mode taps on empty cells are ignored.
                        if (s != null) {
                            Intent sampleActivityIntent = new Intent(mCtx, SampleActivity.class);
                            sampleActivityIntent.putExtra("sampleID", s.getSampleID());
                            // The request code lets onActivityResult tell that the sample screen
                            // returned and reload the layer when asked.
                            startActivityForResult(sampleActivityIntent, Constants.ACTIVITY_REQUEST_SAMPLE_FROM_BOXVIEW);
                            overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
                        }
                    } else if(mCurrentMode == BoxViewMode.MOVE) {
                        // Any cell, occupied or empty, can be a MOVE target; an occupied target
                        // can produce the 409 conflict dialog.
                        final int position = Integer.valueOf(positionMap.get(txt));

                        // The selected sample's ID is sent for a sample move and the series ID for
                        // a series move; with no selection the tap does nothing.
                        if(currentlySelectedSample != null) {
                            String sampleBarcode = String.valueOf(currentlySelectedSample.getSampleID());
                            moveSample(sampleBarcode, mStorageLayer, position, txt);
                        } else if (currentlySelectedSampleSeries != null) {
                            String seriesBarcode = String.valueOf(currentlySelectedSampleSeries.getSeriesID());
                            moveSampleSeries(seriesBarcode, mStorageLayer, position, txt);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the layer detail screen with the currently loaded layer, including any version
     * refreshed after a reload.
     */
    public void showStorageInfo(View v) {
        Intent storageActivityIntent = new Intent(mCtx, StorageLayerActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("storageLayerSerialized", mStorageLayer);
        storageActivityIntent.putExtras(args);
        startActivity(storageActivityIntent);
    }

    /**
     * Doubles each of the first three characters and adds a leading "#", so "f0a" becomes
     * "#ff00aa"; the input needs at least three characters, and any beyond the third are ignored.
     */
    private String parseThreeDigitColorStringToSixDigit(String threeDigitColor) {
        String v1, v2, v3;
        v1 = threeDigitColor.substring(0, 1);
        v2 = threeDigitColor.substring(1, 2);
        v3 = threeDigitColor.substring(2, 3);

        return "#" + v1 + v1 + v2 + v2 + v3 + v3;
    }

    /**
     * Builds the dialog on the UI thread through runOnUiThread; 404 and 403 share one message and
     * every other code gets the generic unexpected-error text.
     */
    private void handleResponse(int statusCode, boolean elegantFinishOnDismiss) {
        final int status = statusCode;
        final boolean shouldFinish = elegantFinishOnDismiss;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title, message;

                switch (status) {
                    case 404:
                    case 403:
                        title = getResources().getString(R.string.dialog_message_unknown_storage_layer_error);
                        message = getResources().getString(R.string.dialog_message_storage_layer_permission_denied_error);
                        break;
                    default:
                        title = getResources().getString(R.string.dialog_title_generic_error);
                        message = getResources().getString(R.string.error_message_unexpected_error);
                }
                showFailureDialog(title, message, shouldFinish);
            }
        });
    }

    /**
     * When shouldFinish is true the OK button also closes the screen; otherwise the user returns
     * to the grid.
     */
    private void showFailureDialog(String title, String message, final boolean shouldFinish ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(shouldFinish) {
                            finish();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload the storage layer when the sample screen returns result code 55.
        if(requestCode == Constants.ACTIVITY_REQUEST_SAMPLE_FROM_BOXVIEW) {
            if(resultCode == Constants.ACTIVITY_RESULT_CODE_UPDATE_REQUIRED) {
                // Refetches by the current layer's ID, and the grid is rebuilt once the response
                // arrives; other request or result codes are ignored.
                retrieveStorageLayerByID(mStorageLayer.getStorageLayerID());
            }
        }
    }
}
