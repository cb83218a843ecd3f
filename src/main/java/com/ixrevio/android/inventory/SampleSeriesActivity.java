/*
 * Shows one sample series as a sectioned list: a header with the series name and one row per
 * sample, each opening SampleActivity. The series comes from saved state, from a serialized intent
 * extra, or from a Retrofit download by ID; a downloaded series obtained by barcode is also
 * recorded in the scanned-barcode table. Move launches ScanActivity for a result, and a successful
 * move sets needsUpdate so that onResume downloads the series again. Archive asks for
 * confirmation, calls the REST client, and on success returns an update-required result and
 * finishes. Download errors become dialogs whose OK button closes the activity.
 */
package com.ixrevio.android.inventory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixrevio.android.Constants;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.ScanActivity;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.BarcodeType;
import com.ixrevio.android.inventory.model.SampleSeries;
import com.ixrevio.android.inventory.model.SampleShort;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.net.exceptions.HttpResponseException;
import com.ixrevio.android.util.NetUtils;
import com.ixrevio.android.widget.sectionedlist.BaseListItem;
import com.ixrevio.android.widget.sectionedlist.ColorCodedTwoLineDisclosureListItem;
import com.ixrevio.android.widget.sectionedlist.SampleSeriesHeaderListItem;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SampleSeriesActivity extends AppCompatActivity implements ScanActivity.ScannerCallback{

    private static final String TAG = "SampleSeriesActivity";

    private Context mCtx;
    private ListView mLv;
    /**
     * Holds the series currently shown. Each download replaces it, and onSaveInstanceState stores
     * it.
     */
    private SampleSeries series;

    /**
     * Set to true only in onActivityResult after a successful move, and nothing resets it. Once
     * true, every later onResume downloads the series again.
     */
    private boolean needsUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;
        setContentView(R.layout.activity_sample_series_view);

        mLv = (ListView) findViewById(R.id.listview_sample_sheet);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object listItem = mLv.getItemAtPosition(position);

                // Each row's tap runs the action attached to that list item, for example opening a
                // sample.
                if (listItem instanceof BaseListItem) {
                    ((BaseListItem) listItem).executeClickAction();
                }
            }
        });

        // Set title
        TextView title = (TextView) findViewById(R.id.textview_inventory_title);
        title.setText(R.string.title_activity_sample_series);

        // Restoring under the same "sampleSeries" key that onSaveInstanceState writes avoids a new
        // download after a configuration change.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("sampleSeries")) {
                series = (SampleSeries) savedInstanceState.getSerializable("sampleSeries");
            }
        }

        // Sources are tried in order: saved state, then the "seriesSerialized" extra, then a
        // download by "sampleSeriesID". If that ID is absent it defaults to -1, and -1 is still
        // sent to the server.
        if (series == null) {
            Intent intent = getIntent();
            if (intent != null) {
                series = (SampleSeries) intent.getSerializableExtra("seriesSerialized");
                if (series == null) { // no serialized series got passed along -> download it
                    int seriesID = intent.getIntExtra("sampleSeriesID", -1);
                    getSampleSeriesByID(seriesID);
                } else {
                    buildSeriesList(series);
                }
            }
        } else {
            buildSeriesList(series);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(needsUpdate){
            // onActivityResult runs before onResume, so the flag set after a move is seen right
            // after returning from the scanner.
            getSampleSeriesByID(series.getSeriesID());
        }
    }

    private void getSampleSeriesByID(int seriesID) {
        Call<SampleSeries> call = NetworkClient.getSampleService().getSampleSeriesByID(ELabAccount.getAuthToken(mCtx), seriesID,null);

        // The request runs asynchronously, so the list stays empty until onResponse builds it.
        call.enqueue(new Callback<SampleSeries>() {
            @Override
            public void onResponse(Call<SampleSeries> call, Response<SampleSeries> response) {
                if (response.isSuccessful()) {
                    series = response.body();

                    // This extra is checked after every successful download, including refreshes
                    // after a move, so the barcode row is written again each time.
                    // saveScannedBarcode deletes the old row first.
                    if (getIntent().getBooleanExtra("obtainedViaBarcode", false)) {
                        // This series was obtained via barcode scan, so we save the barcode series
                        saveScannedBarcode(BarcodeType.SAMPLESERIES, series);
                    }

                    buildSeriesList(series);
                } else {
                    // Passing true makes the OK button of the error dialog close the activity.
                    handleResponse(response.code(), true);
                }
            }

            @Override
            public void onFailure(Call<SampleSeries> call, Throwable t) {
                handleResponse(t, true);
            }
        });
    }

    public void inventoryFinished(View view) {
        finish();
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in the
        // task, returning straight to it.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
    }

    public void onMoveClick(View view) {
        Intent startScanIntent = new Intent(this, ScanActivity.class);
        // The series travels to the scanner as the object to move. The outcome arrives in
        // onActivityResult under ACTIVITY_REQUEST_MOVE.
        startScanIntent.putExtra("movableObject", series);
        startScanIntent.putExtra("pref_scan_mode", Constants.PREF_SCAN_MODE_MOVE);
        startActivityForResult(startScanIntent, Constants.ACTIVITY_REQUEST_MOVE);
    }

    public void onArchiveClick(View view){
        // mutate() gives this drawable its own state, so tinting it white does not change other
        // users of the same resource.
        Drawable icon = ContextCompat.getDrawable(mCtx, R.drawable.ic_sampleseries).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(mCtx, android.R.color.white));

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dialog_confirm_title_archive_series))
                .setMessage(getResources().getString(R.string.dialog_confirm_message_archive_series))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with archiving
                        archiveSeries();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .setIcon(icon)
                .show();
    }

    private void archiveSeries() {
        // The series ID is sent as a string. Callbacks from this handler do not finish the
        // activity on failure.
        ELabRestClient.archiveSampleSeries(this, String.valueOf(series.getSeriesID()), new CustomJsonHttpResponseHandler(mCtx){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A status that fails this check is logged and shown in an error dialog. No
                    // toast is shown, and the activity stays open.
                    ELabRestClient.checkStatusCode(statusCode);
                    Toast.makeText(mCtx, getResources().getString(R.string.toast_message_series_archived), Toast.LENGTH_SHORT).show();
                    // The update-required result code tells the launching screen that the series
                    // has changed.
                    setResult(Constants.ACTIVITY_RESULT_CODE_UPDATE_REQUIRED);
                    finish();

                } catch (HttpResponseException e) {
                    Log.e(getClass().toString(), e.getMessage());
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),
                            getResources().getString(R.string.error_message_unexpected_error), false);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Only 403 and 404 get specific messages here; every other failure falls back to
                // the handler's default behaviour.
                if (statusCode == 403) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),
                            getResources().getString(R.string.dialog_message_sample_series_archiving_failed_permission_denied), false);
                } else if (statusCode == 404) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),
                            getResources().getString(R.string.dialog_message_sample_series_archiving_failed_not_found), false);
                } else {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If a download is still in progress, nothing is saved, and the recreated activity
        // downloads again through the intent path.
        if (series != null) {
            outState.putSerializable("sampleSeries", series);
        }
    }

    /**
     * Builds a new adapter on each call, so every download fully replaces the displayed list.
     */
    private void buildSeriesList(SampleSeries series) {
        List<BaseListItem> items = new ArrayList<>();

        buildSeriesListItems(items, series);

        SectionedListAdapter sectionAdapter = new SectionedListAdapter(this, items);
        mLv.setAdapter(sectionAdapter);
    }

    private void buildSeriesListItems(List<BaseListItem> list, SampleSeries series) {
        // A series without a name is shown as "-" in the header, which is formatted through the
        // header_series string.
        String seriesName = series.getName() != null ? series.getName() : "-";

        // Create header for series name
        String headerTitle = this.getResources().getString(R.string.header_series, seriesName);
        BaseListItem sampleListHeader = new SampleSeriesHeaderListItem(headerTitle);
        list.add(sampleListHeader);

        //Create list item for each sample in the series
        for (final SampleShort sample : series.getSamples()){
            ColorCodedTwoLineDisclosureListItem headerItem = new ColorCodedTwoLineDisclosureListItem(sample.getName(), sample.getSampleType().getName(), sample.getSampleType().getBackgroundColor());

            headerItem.setClickAction(new BaseListItem.Action() {
                @Override
                public void execute() {

                    Intent sampleIntent = new Intent(SampleSeriesActivity.this, SampleActivity.class);
                    sampleIntent.putExtra("sampleID", sample.getSampleID());
                    startActivity(sampleIntent);
                    overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
                }
            });
            list.add(headerItem);
        }
    }

    @Override
    public void saveScannedBarcode(BarcodeType type, Object dataObject){

        ContentResolver contentResolver = getContentResolver();
        DateTime dt = new DateTime(DateTimeZone.UTC);
        // The timestamp is an ISO 8601 date-time in UTC with milliseconds.
        String currentDateTimeString = dt.toString(ISODateTimeFormat.dateTime());

        ContentValues values = new ContentValues();

        SampleSeries s = (SampleSeries) dataObject;

        // We remove duplicate entries from the database
        removeDuplicateScannedSeries(s.getSeriesID());

        String barcodeName = s.getName() != null ? s.getName() : "-";
        String deviceType = "-";

        // The device type shown for the barcode is the type of the first sample; an empty series
        // keeps "-".
        if (!s.getSamples().isEmpty()) {
            deviceType = s.getSamples().get(0).getSampleType().getName();
        }

        values.put("barcode_ID", s.getSeriesID());
        values.put("barcode_type", BarcodeType.SAMPLESERIES.getScope());
        values.put("name", barcodeName);
        values.put("device_type", deviceType);
        values.put("barcode", "");
        values.put("date_added", currentDateTimeString);

        Uri result = contentResolver.insert(ELabContract.ScannedBarcode.getContentUri(), values);

        // insert returns null when no row was created; that case is not reported to the user.
        if (result != null) Log.i(TAG, "Barcode stored in DB");
    }

    private void removeDuplicateScannedSeries(int seriesID){

        ContentResolver contentResolver = getContentResolver();

        String where = "barcode_ID=? AND barcode_type=?";
        // Both the ID and the scope are passed as strings to match the placeholders, so only this
        // series' SAMPLESERIES rows are removed.
        String[] args = {String.valueOf(seriesID), String.valueOf(BarcodeType.SAMPLESERIES.getScope())};

        int rows = contentResolver.delete(ELabContract.ScannedBarcode.getContentUri(), where, args);
        if(rows > 0) Log.i(TAG, rows + " duplicate barcodes removed from database");
    }

    private void handleResponse(final int responseCode, final boolean finishActivity) {
        // The dialog is built inside runOnUiThread, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title, message;

                // 403 Forbidden and 404 Not Found are handled the same way right now
                if (responseCode == 403 || responseCode == 404) {
                    title = getResources().getString(R.string.dialog_title_permission_denied);
                    message = getResources().getString(R.string.dialog_message_sample_series_permission_denied_error);
                } else {
                    title = getResources().getString(R.string.dialog_title_generic_error);
                    message = getResources().getString(R.string.error_message_unexpected_error);
                }

                showFailureDialog(title, message, finishActivity);
            }
        });

    }

    private void handleResponse(final Throwable throwable, final boolean finishActivity) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title, message;

                // Connection and timeout errors are split by connectivity: with a network
                // available the user sees a timeout message, and without one a not-connected
                // message. Any other throwable gives the generic unexpected-error dialog.
                if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException || throwable instanceof ConnectTimeoutException) {
                    if (NetUtils.isNetworkAvailable(mCtx)) {
                        title = mCtx.getResources().getString(R.string.dialog_title_generic_error);
                        message =  mCtx.getResources().getString(R.string.error_message_request_timeout_wifi);
                    } else {
                        title = mCtx.getResources().getString(R.string.text_no_internet_connection);
                        message = mCtx.getResources().getString(R.string.error_message_not_connected);
                    }
                } else {
                    title = mCtx.getResources().getString(R.string.error_title_unexpected_error);
                    message = mCtx.getResources().getString(R.string.error_message_unexpected_error);
                }

                showFailureDialog(title, message, finishActivity);
            }
        });
    }

    /**
     * Only the OK button reaches the finishActivity check. Closing the dialog with back skips it,
     * so the activity stays open.
     */
    private void showFailureDialog(String title, String message, final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_elab)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (finishActivity) finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly. The exit animation slides down when the extra marks a launch from the
        // root screen, and slides right otherwise.
        finish();
        if(getIntent().getBooleanExtra("activityLaunchedFromRoot", false)){
            overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
        } else {
            overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_exit_right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful move result is acted on. The refresh itself happens in onResume, not
        // here.
        if(requestCode == Constants.ACTIVITY_REQUEST_MOVE && resultCode == Constants.ACTIVITY_RESULT_CODE_SUCCESS) {
            needsUpdate = true;
        }
    }
}
