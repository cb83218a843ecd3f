package com.ixrevio.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.SampleActivity;
import com.ixrevio.android.inventory.SampleSeriesActivity;
import com.ixrevio.android.inventory.StorageLayerActivity;
import com.ixrevio.android.inventory.model.Barcode;
import com.ixrevio.android.inventory.model.BarcodeType;
import com.ixrevio.android.inventory.model.ScannedBarcode;
import com.ixrevio.android.listadapters.ScanHistoryAdapter;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows recently scanned barcodes newest first, grouped under today, yesterday or dated headers.
 * Tapping a row opens the matching inventory screen.
 */
public class ScanHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "ScanHistory";

    // The adapter of the scan history list we're displaying
    private ScanHistoryAdapter mAdapter;

    // The array used to populate the list
    private ArrayList<Object> items;

    // Context used to retrieve information (and as an argument for creating an Adapter)
    private Context mCtx;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch the context
        mCtx = getActivity();

        // Initialize items and the adapter that will use it to populate the list
        items = new ArrayList<>();
        mAdapter = new ScanHistoryAdapter(mCtx, items);

        // Initialize the loader to load the list of scanned barcodes
        getLoaderManager().initLoader(Constants.LOADER_SCAN_HISTORY, null, this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_scan_history, container, false);

        // Fetch the ListView and populate it with the data
        ListView storageListView = (ListView) rootView.findViewById(R.id.listview_scanhistory);
        storageListView.setAdapter(mAdapter);

        // Add a listener to make the items of the list clickable
        storageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position,
                                              long id) {
                try {
                    // Fetch the clicked barcode and get the relevant data
                    ScannedBarcode clickedBarcode = (ScannedBarcode) mAdapter.getItem(position);
                    int barcodeID = clickedBarcode.getBarcodeID();
                    String legacyBarcode = clickedBarcode.getLegacyBarcode();
                    BarcodeType barcodeType = clickedBarcode.getBarcodeType();

                    // If there was no barcodeID, then pull it up from the stored barcode
                    if (!legacyBarcode.isEmpty() && barcodeID == -1) {
                        verifyBarcode(legacyBarcode);
                    }
                    else {
                        relayDataToActivities(barcodeID, barcodeType);
                    }
                }
                catch (ClassCastException e) {
                    Log.w(TAG, "Tried to get a ScannedBarcode item " +
                            "but got an unexpected object instead", e);
                }
            }
        });

        // Link the empty view to the list view
        View emptyView = rootView.findViewById(R.id.container_empty_list_view);

        // Fetch views from ListView container
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.imageview_empty_list_image);
        TextView titleTextView = (TextView) emptyView.findViewById(R.id.textview_empty_list_title);
        TextView bodyTextView =
                (TextView) emptyView.findViewById(R.id.textview_empty_list_subtitle);

        // Apply changes
        Drawable drawable = ContextCompat.getDrawable(mCtx, R.drawable.ic_scan_gray);

        imageView.setImageDrawable(drawable);
        titleTextView.setText(getResources().getString(R.string.header_empty_scan_history_list));
        bodyTextView.setText(getResources().getString(R.string.description_empty_scan_history_list));

        // The placeholder with the scan icon and texts shows only while the list has no items.
        storageListView.setEmptyView(emptyView);

        return rootView;
    }

    /** Uses a specific barcode type to start its respective activity. */
    private void relayDataToActivities(int barcodeID, BarcodeType barcodeType) {
        Bundle dataToSend = new Bundle();
        Intent intent;

        // Find out the barcode's type
        switch (barcodeType) {
            case STORAGELAYER:
                // Send data to StorageLayerActivity
                intent = new Intent(mCtx, StorageLayerActivity.class);
                dataToSend.putInt("storageLayerID", barcodeID);
                dataToSend.putBoolean("activityLaunchedFromRoot", true);
                break;
            case SAMPLESERIES:
                // Send data to SampleSeriesActivity
                intent = new Intent(mCtx, SampleSeriesActivity.class);
                dataToSend.putInt("sampleSeriesID", barcodeID);
                dataToSend.putBoolean("activityLaunchedFromRoot", true);
                break;
            case SAMPLE:
                // Send data to SampleActivity
                intent = new Intent(mCtx, SampleActivity.class);
                dataToSend.putInt("sampleID", barcodeID);
                dataToSend.putBoolean("activityLaunchedFromRoot", true);
                break;
            default:
                showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_generic_error),
                        mCtx.getResources().getString(R.string.error_message_unexpected_error));
                return;
        }

        // Append extras to the intent and start the activity
        intent.putExtras(dataToSend);
        // The slide-up-from-bottom transition is applied right after startActivity so it affects
        // this launch.
        startActivity(intent);

        // Override the default pending transition
        getActivity().overridePendingTransition(R.anim.slide_enter_bottom,
                R.anim.anim_do_nothing);
    }

    /** Calls an ELabRestClient method to retrieve a barcode through its data. */
    private void verifyBarcode(String encodedBarcode) {
        // The server resolves the encoded barcode to an ID and type. On success the result is
        // routed the same way as a locally stored one.
        ELabRestClient.retrieveDataFromBarcode(mCtx, encodedBarcode,
                new CustomJsonHttpResponseHandler(mCtx) {
            @Override public void onSuccess(int statusCode, Header[] headers,
                                            JSONObject response) {
                try {
                    // Create a barcode object using the JSON
                    Barcode activeBarcode = Barcode.fromJSON(response);

                    // Bundle the relevant activity data and send it to the proper activity
                    relayDataToActivities(activeBarcode.getId(), activeBarcode.getType());
                }
                catch (JSONException e) {
                    // A response that can't be parsed into a Barcode gets the unknown-barcode
                    // dialog. Any other exception is only logged.
                    Log.e(TAG, e.getMessage());
                    showFailureDialog(getResources().getString(R.string.dialog_title_generic_error),
                            getResources().getString(R.string.error_unknown_stored_barcode));
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception occurred: ", e);
                }
            }

            @Override public void onFailure(int statusCode, Header[] headers,
                                            String responseString, Throwable throwable) {
                // Only statuses 401 to 499 get the barcode retrieval dialog. A 400 and all other
                // codes fall back to the base handler.
                if (statusCode > 400 && statusCode < 500) {
                    showFailureDialog(getResources().getString(R.string.dialog_title_barcode_retrival_error),
                            getResources().getString(R.string.error_unknown_stored_barcode));
                }
                else {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            }
        });
    }

    /** Displays a simple failure dialog. Avoids creating and repeating content. */
    private void showFailureDialog(String title, String message) {
        // Create a dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Create the AlertDialog object and display it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {

        // Fetch the limit on barcodes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        String limit = prefs.getString("pref_barcode_history_limit", "10");

        // The stored history limit is appended to the sort clause. With the default "10" this
        // reads date_added DESC LIMIT 0, 10, which gives the ten newest scans.
        String sortOrder = "date_added DESC LIMIT 0, " + limit;

        // Return the CursorLoader created
        return new CursorLoader(mCtx, ELabContract.ScannedBarcode.getContentUri(),
                ELabContract.ScannedBarcode.PROJECTION_ALL, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The list is rebuilt from scratch on every load. It is mutated in place, never replaced,
        // because the adapter was built with this same instance.
        items.clear();

        // Retrieve the data from the cursor and add the items to the list
        cursor.moveToFirst();
        LocalDate today = DateTime.now().toLocalDate();
        LocalDate yesterday = today.minusDays(1);
        // Holds the date of the last dated header added. It starts empty and is replaced
        // each time a new dated header is added.
        LocalDate previousDate = null;
        String datePattern = ELabAccount.getPreferredDateFormat(mCtx).toDateStringPattern();

        // Make sure the fragment is currently added so that resources can be accessed
        if (!isAdded()) {
            return;
        }

        // Fetch static strings from resources
        String todayString = getResources().getString(R.string.list_header_scan_history_today);
        String yesterdayString = getResources().getString(R.string.list_header_scan_history_yesterday);

        // Iterate through the cursor and add items
        for (int i = 0; i < cursor.getCount(); i++) {
            String dateAdded =
                    cursor.getString(cursor.getColumnIndex("date_added"));
            String encodedBarcode =
                    cursor.getString(cursor.getColumnIndex("barcode"));
            int barcodeID = cursor.getInt(cursor.getColumnIndex("barcode_ID"));
            int barcodeTypeOrdinal = cursor.getInt(cursor.getColumnIndex("barcode_type"));
            String locationName = cursor.getString(cursor.getColumnIndex("name"));
            String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));

            // Retrieve a ScannedBarcode object through the data
            ScannedBarcode scannedBarcode = new ScannedBarcode(dateAdded, encodedBarcode,
                    barcodeID, barcodeTypeOrdinal, locationName, deviceType);

            // Create a DateTime object using the date added (and use it to format the list)
            LocalDate dateTime;
            try {
                dateTime = new DateTime(dateAdded).toLocalDate();
            }
            catch (IllegalArgumentException e) {
                Log.w(TAG, "Scanned barcode had invalid date", e);
                cursor.moveToNext();
                continue;
            }

            // Check to see if the items were scanned yesterday or today
            if (dateTime.isEqual(today)) {
                // Only provide a header if one hasn't been added yet
                if (items.contains(todayString)) {
                    items.add(scannedBarcode);
                }
                else {
                    items.add(todayString);
                    items.add(scannedBarcode);
                }
            }
            else if (dateTime.isEqual(yesterday)) {
                // Only provide a header if one hasn't been added yet
                if (items.contains(yesterdayString)) {
                    items.add(scannedBarcode);
                }
                else {
                    items.add(yesterdayString);
                    items.add(scannedBarcode);
                }
            }
            else if (previousDate != null && previousDate.isEqual(dateTime)) {
                items.add(scannedBarcode);
            }
            else {
                // Starts a new date group: a header formatted with the account's preferred date
                // pattern, then the row itself.
                items.add(dateTime.toString(datePattern));
                items.add(scannedBarcode);
                previousDate = dateTime;
            }

            cursor.moveToNext();
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
