/*
 * Shows one storage layer as a sectioned list. The layer comes from saved state or a serialized
 * intent extra, or else is fetched by its id from the storage service. buildStorageList picks a
 * storage layout (compartments, samples sorted by position, general info, location) or an
 * equipment layout. The equipment layout waits on a second request for device specifications
 * before the adapter is set. Toolbar buttons open the planner, a box view, or the scanner in move
 * mode; an update-required result logs a recent action and fetches the layer again. A layer
 * reached by barcode is stored in the scanned-barcode table, replacing earlier rows for the same
 * id.
 */
package com.ixrevio.android.inventory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixrevio.android.Constants;
import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.ScanActivity;
import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.BarcodeType;
import com.ixrevio.android.inventory.model.Location;
import com.ixrevio.android.inventory.model.MetaDataType;
import com.ixrevio.android.inventory.model.RecentAction;
import com.ixrevio.android.inventory.model.SampleShort;
import com.ixrevio.android.inventory.model.StorageDimension;
import com.ixrevio.android.inventory.model.StorageLayer;
import com.ixrevio.android.inventory.model.StorageLayerListItem;
import com.ixrevio.android.inventory.model.StorageManager;
import com.ixrevio.android.inventory.model.StorageMeta;
import com.ixrevio.android.inventory.model.StorageMetaList;
import com.ixrevio.android.inventory.model.StorageNumbering;
import com.ixrevio.android.inventory.model.StorageUnit;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.util.FileDownloader;
import com.ixrevio.android.util.NetUtils;
import com.ixrevio.android.util.StorageLayerHeaderConverter;
import com.ixrevio.android.widget.sectionedlist.BaseListItem;
import com.ixrevio.android.widget.sectionedlist.ColorCodedOneLineDisclosureListItem;
import com.ixrevio.android.widget.sectionedlist.ColorCodedTwoLineDisclosureListItem;
import com.ixrevio.android.widget.sectionedlist.HeaderListItem;
import com.ixrevio.android.widget.sectionedlist.NoteHeaderListItem;
import com.ixrevio.android.widget.sectionedlist.OneLineDisclosureListItem;
import com.ixrevio.android.widget.sectionedlist.OneLineListItem;
import com.ixrevio.android.widget.sectionedlist.SectionListItem;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter;
import com.ixrevio.android.widget.sectionedlist.TwoLineListItem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;
import retrofit2.Response;

/**
 * StorageLayerActivity
 *
 * Activity that presents a specific storage layer.
 *
 */
public class StorageLayerActivity extends AppCompatActivity
        implements ScanActivity.ScannerCallback {

    /**
     * Log tag used for the database writes below.
     */
    private static final String TAG = "StorageLayerActivity";
    private Context mCtx;
    /**
     * Layer currently shown; it is set in onCreate or replaced by each successful fetch, and the
     * toolbar, planner, move and refresh handlers dereference it, so they assume a layer has been
     * loaded.
     */
    private StorageLayer mStorageLayer;
    /**
     * Bundle key under which the loaded layer is saved across activity recreation.
     */
    private static final String KEY_STORAGE_LAYER = "storageLayer";
    private ListView mLv;
    private ImageButton mCalendarButton, mBoxViewButton;
    /**
     * Checked in onResume to trigger a fresh fetch of the layer; a successful fetch resets it to
     * false.
     */
    private boolean needsUpdate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        setContentView(R.layout.activity_storagelayer_view);

        mLv = (ListView) findViewById(R.id.listview_sample_sheet);
        // Each row carries its own click action, so the listener only dispatches; rows that are
        // not BaseListItem instances are ignored.
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = mLv.getItemAtPosition(position);
                if (o instanceof BaseListItem) {
                    BaseListItem item = (BaseListItem) o;
                    item.executeClickAction();
                }
            }
        });

        // We check if there is a stored storage layer in this activity
        Intent intent = getIntent();
        // Saved state wins over the intent: when a bundle exists the intent extra is not read at
        // all, even if the bundle has no layer, and the code falls through to a fetch by id.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_STORAGE_LAYER)) {
                mStorageLayer = (StorageLayer) savedInstanceState.getSerializable(KEY_STORAGE_LAYER);
            }
        } else if (intent != null) {
           mStorageLayer = (StorageLayer) intent.getSerializableExtra("storageLayerSerialized");
        }

        // Neither source gave a layer, so it is fetched; a missing "storageLayerID" extra becomes
        // -1, which is sent to the server as is and any error status ends in handleResponse.
        if (mStorageLayer == null) {
            // If not, we retrieve it from the server
            if (intent != null) {
                retrieveStorageLayerByID(
                        getIntent().getIntExtra("storageLayerID", -1));
            }
        } else {
            buildStorageList(mStorageLayer);
        }

        // Icons are set here, but whether the planner and box view buttons show is decided later
        // in setUpToolbar, once the layer is known.
        mCalendarButton = (ImageButton) findViewById(R.id.imagebutton_planner);
        final Drawable plannerDrawable = ContextCompat.getDrawable(this,
                R.drawable.ic_calendar_white);
        mCalendarButton.setImageDrawable(plannerDrawable);

        // show box view icon in navigation
        mBoxViewButton = (ImageButton) findViewById(R.id.imagebutton_box_view);
        final Drawable storageIcon =
                ContextCompat.getDrawable(this, R.drawable.ic_storage_white);
        mBoxViewButton.setImageDrawable(storageIcon);
    }

    /**
     * Finishes this screen and brings MainActivity forward with CLEAR_TOP, which removes
     * activities stacked above an existing main instance; the exit animation slides down.
     */
    public void inventoryFinished(View view) {
        finish();
        Intent intent = new Intent(StorageLayerActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        StorageLayerActivity.this.startActivity(intent);
        overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
    }

    /**
     * Passes the layer id and its name as the device name, so the layer must already be loaded
     * when the planner button is tapped.
     */
    public void startPlanner(View view) {
        Intent intent = new Intent(StorageLayerActivity.this, PlannerActivity.class);
        intent.putExtra("storageLayerID", mStorageLayer.getStorageLayerID());
        intent.putExtra("deviceName", mStorageLayer.getName());
        StorageLayerActivity.this.startActivity(intent);
        overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
    }

    /**
     * The box view gets the whole serialized layer rather than an id, so it shows the data as last
     * fetched here.
     */
    public void showBoxView(View view) {
        Intent i = new Intent(StorageLayerActivity.this, StorageLayerBoxViewActivity.class);
        i.putExtra("storageLayerSerialized", this.mStorageLayer);
        startActivity(i);
        overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
    }

    /**
     * Starts the scanner in move mode with this layer as the object to move; the outcome arrives
     * in onActivityResult under ACTIVITY_REQUEST_MOVE.
     */
    public void onMoveClick(View view) {
        Intent i = new Intent(StorageLayerActivity.this, ScanActivity.class);
        i.putExtra("movableObject", this.mStorageLayer);
        i.putExtra("pref_scan_mode", Constants.PREF_SCAN_MODE_MOVE);
        startActivityForResult(i, Constants.ACTIVITY_REQUEST_MOVE);
    }

    /**
     * Retrieve Storage Layer object from server
     */
    private void retrieveStorageLayerByID(int storageLayerId) {
        // The include list asks the server to embed the unit, managers, location, samples and
        // child layers, which the list builders read; on Android, Retrofit delivers these
        // callbacks on the main thread, so views can be touched directly.
        NetworkClient.getStorageService().getStorageLayerByID(ELabAccount.getAuthToken(this),
                storageLayerId,
                "storage,managers,location,samples,storageLayers")
                .enqueue(new retrofit2.Callback<StorageLayer>() {
                    @Override
                    public void onResponse(Call<StorageLayer> call, Response<StorageLayer> response) {
                        // A successful status with an empty body is treated as an error: for
                        // example a 200 with no body reaches handleResponse and falls into its
                        // generic-error branch.
                        if (response.isSuccessful() && response.body() != null) {
                            mStorageLayer = response.body();

                            // The barcode flag stays on the intent, so every later refetch
                            // (onResume, after a move) saves the scan again; saveScannedBarcode
                            // deletes earlier rows first, so only one row remains.
                            boolean scanned =
                                    getIntent().getBooleanExtra("obtainedViaBarcode", false);
                            if (scanned) {
                                saveScannedBarcode(BarcodeType.STORAGELAYER, mStorageLayer);
                            }

                            // Clearing the flag before rebuilding keeps onResume from starting
                            // another fetch for data that is already current.
                            needsUpdate = false;
                            buildStorageList(mStorageLayer);
                        } else {
                            handleResponse(response.code(), true);
                        }
                    }

                    @Override
                    public void onFailure(Call<StorageLayer> call, Throwable t) {
                        // Transport failures (no connection, timeout) show a dialog whose OK
                        // button closes the activity, since there is no layer to display.
                        String title = NetUtils.generateRequestErrorTitle(mCtx, t);
                        String message = NetUtils.generateRequestErrorMessage(mCtx, t);
                        showFailureDialog(title, message, true);
                    }
                });
    }

    /**
     * Maps an HTTP status to dialog text: 403 and 404 share the unknown-layer/permission message,
     * anything else gets the generic error; runOnUiThread lets it be called from any thread.
     */
    private void handleResponse(final int statusCode, final boolean isFinishedOnOkay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title;
                String message;
                switch (statusCode) {
                    case 403:
                    case 404:
                        title = getResources().getString(R.string.dialog_message_unknown_storage_layer_error);
                        message = getResources().getString(R.string.dialog_message_storage_layer_permission_denied_error);
                        break;
                    default:
                        title = getResources().getString(R.string.dialog_title_generic_error);
                        message = getResources().getString(R.string.error_message_unexpected_error);
                        break;
                }
                showFailureDialog(title, message, isFinishedOnOkay);
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only refetches when the flag is set; the layer id is read from the current layer, so one
        // must already be loaded.
        if (needsUpdate) {
            retrieveStorageLayerByID(mStorageLayer.getStorageLayerID());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while a fetch is still pending, so a recreation at that point finds no
        // saved layer and fetches again by the intent id.
        if (null != mStorageLayer) {
            outState.putSerializable(KEY_STORAGE_LAYER, mStorageLayer);
        }
    }

    /**
     * Chooses the layout: a unit whose device type is non-empty and not exactly "STORAGE" is
     * treated as equipment. A null unit, null type or empty type keeps the storage layout.
     */
    private void buildStorageList(StorageLayer storageLayer) {
        // Runs first so the toolbar matches the layer; it reads mStorageLayer rather than the
        // parameter, and every caller passes that same object.
        setUpToolbar();

        final TextView title =
                (TextView) findViewById(R.id.textview_inventory_title);

        boolean isEquipment = false;

        StorageUnit storageUnit = storageLayer.getStorageUnit();
        if (null != storageUnit) {
            String type = storageUnit.getDeviceType();
            if (null != type && !type.isEmpty()) {
                if (type.equals("STORAGE")) {
                    title.setText(
                            getResources().getString(R.string.title_activity_storage_layer));
                } else {
                    isEquipment = true;

                    title.setText(
                            getResources().getString(R.string.title_activity_storage_layer_equipment));
                }
            }
        }
        // Covers a missing unit or empty device type, where neither branch above set the title.
        if (title.getText().length() == 0) {
            title.setText(
                    getResources().getString(R.string.title_activity_storage_layer));
        }

        List<BaseListItem> listSectionItems = new ArrayList<BaseListItem>();

        // The equipment branch sets its adapter later, inside the specification callback; the
        // storage branch has all its data and sets the adapter at once.
        if (isEquipment) {
            buildEquipmentListItems(listSectionItems, storageLayer);
        } else {
            buildStorageListItems(listSectionItems, storageLayer);
            SectionedListAdapter adapter = new SectionedListAdapter(this, listSectionItems);
            mLv.setAdapter(adapter);
        }
    }

    /**
     * Builds the storage layout in a fixed order: header with the layer name, child compartments,
     * samples, general info, then location.
     */
    private void buildStorageListItems(
            List<BaseListItem> listSectionItems, StorageLayer storageLayer) {

        StorageUnit storageUnit = storageLayer.getStorageUnit();

        HeaderListItem header = new HeaderListItem(storageLayer.getName());
        listSectionItems.add(header);

        // Include child layers
        if (!storageLayer.getChildLayers().isEmpty()) {
            buildStorageLayerChildSection(listSectionItems, storageLayer);
        }

        // Include samples
        if (!storageLayer.getSampleList().isEmpty()) {
            // The sample section title is a formatted resource that takes the layer name as its
            // argument.
            String title = getResources().getString(R.string.section_storage_samples,
                    storageLayer.getName());
            SectionListItem officialSection = new SectionListItem(title);
            listSectionItems.add(officialSection);

            buildStorageLayerSampleSection(listSectionItems, storageLayer);
        }

        buildStorageLayerGeneralInfoSection(listSectionItems, storageLayer);
        buildLocationInfoSection(listSectionItems, storageUnit);
    }

    /**
     * Builds the equipment layout: an optional availability note, a header, general info, then the
     * specification section, which finishes the list asynchronously.
     */
    private void buildEquipmentListItems(
            List<BaseListItem> listSectionItems, StorageLayer storageLayer) {

        StorageUnit storageUnit = storageLayer.getStorageUnit();

        String availability = storageUnit.getStatus();
        // Any status other than exactly "Available" adds a note row showing that status; the unit
        // and its status must be non-null here.
        if (!availability.equals("Available")) {
            String message = getResources().getString(R.string.title_device_unavailable, availability);
            NoteHeaderListItem note = new NoteHeaderListItem(message);
            listSectionItems.add(note);
        }

        // Header text is "location - name" when the location renders to non-empty text, otherwise
        // just the layer name.
        String title = "";

        Location loc = storageLayer.getLocation();
        if (null != loc) {
            String location = loc.toString();
            if (!location.isEmpty()) {
                title = location + " - ";
            }
        }
        title += storageLayer.getName();

        HeaderListItem header = new HeaderListItem(title);
        listSectionItems.add(header);

        // Added synchronously, so it always sits above the device specification rows that arrive
        // later.
        buildEquipmentGeneralInfoSection(listSectionItems, storageUnit);

        buildEquipmentSpecificationSection(listSectionItems, storageLayer, storageUnit);
    }

    /**
     * Equipment general info: device type and description rows, with nulls shown as empty strings,
     * followed by a managers subsection.
     */
    private void buildEquipmentGeneralInfoSection(
            List<BaseListItem> listSectionItems, StorageUnit storageUnit) {
        SectionListItem officialSection =
            new SectionListItem(getResources().getString(R.string.section_storage_general));
        listSectionItems.add(officialSection);

        String deviceType = storageUnit.getDeviceTypeName();
        List<StorageManager> manager = storageUnit.getManagerList();
        String description = storageUnit.getNotes();

        if (null == deviceType) {
            deviceType = "";
        }

        if (null == description) {
            description = "";
        }

        String deviceTypLbl = getResources().getString(R.string.row_device_type_name);
        TwoLineListItem officialButton = new TwoLineListItem(deviceTypLbl, deviceType);
        listSectionItems.add(officialButton);

        String descriptionLbl = getResources().getString(R.string.row_description);
        officialButton = new TwoLineListItem(descriptionLbl, description);
        listSectionItems.add(officialButton);

        String managersLbl = getResources().getString(R.string.row_managers);
        SectionListItem managerSection =
                new SectionListItem(managersLbl);
        listSectionItems.add(managerSection);

        // One row per manager as "first last"; an empty manager list leaves the managers header
        // with no rows under it.
        for (StorageManager manager1 : manager) {
            OneLineListItem org;
            String name = manager1.getFirstName() + " " + manager1.getLastName();
            org = new OneLineListItem(name);
            listSectionItems.add(org);
        }
    }

    /**
     * Requests the device specification by the unit's storage id, not the layer id, and appends to
     * the captured list. Both the response and failure paths add the location section and set the
     * adapter, so the list always appears.
     */
    private void buildEquipmentSpecificationSection(
            final List<BaseListItem> listSectionItems,
            StorageLayer storageLayer, final StorageUnit storageUnit) {

        int storageUnitId = storageLayer.getStorageID();

        NetworkClient.getStorageService().getDeviceSpecByStorageID(ELabAccount.getAuthToken(this),
                storageUnitId).enqueue(new retrofit2.Callback<StorageMetaList>() {
            @Override
            public void onResponse(Call<StorageMetaList> call, Response<StorageMetaList> response) {

                if (response.isSuccessful() && response.body() != null) {
                    // add the meta data
                    StorageMetaList metaList = response.body();

                    // On success a specification header is added, then one two-line row per
                    // metadata entry in the order the server returned them.
                    SectionListItem managerSection =
                            new SectionListItem(getResources().getString(R.string.section_storage_device_specification));
                    listSectionItems.add(managerSection);

                    for (int i=0; i<metaList.getData().size(); i++) {
                        final StorageMeta sm = metaList.getData().get(i);

                        TwoLineListItem metaItem = new TwoLineListItem(sm.getName(), sm.getValue());
                        listSectionItems.add(metaItem);

                        // Only FILE-typed entries become clickable; their value, which is shown as
                        // the row text, is also used as the download filename.
                        if (sm.getMetaType() == MetaDataType.FILE) {
                            metaItem.setClickAction(new BaseListItem.Action() {
                                @Override
                                public void execute() {
                                    // Builds the file URL from the API base URL: everything before
                                    // the first "/api" is kept and the file loader path with this
                                    // entry's file id is appended. If the base URL has no "/api",
                                    // the tap does nothing.
                                    String hostUrl = Constants.EU_CLOUD_API_V1_URL;
                                    int substrEnd = hostUrl.indexOf("/api");
                                    if (substrEnd > -1) {

                                        hostUrl = hostUrl.substring(0, substrEnd) +
                                                "/members/metaFiles/authloader.ashx?d=files&fileID=" +
                                                sm.getMetaFileID();
                                        downloadFile(hostUrl, sm.getValue());
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Handle error response here.
                    handleResponse(response.code(), true);
                }
                // Runs after either branch, so location is always the last section of the
                // equipment list.
                buildLocationInfoSection(listSectionItems, storageUnit);
                SectionedListAdapter adapter = new SectionedListAdapter(StorageLayerActivity.this, listSectionItems);
                mLv.setAdapter(adapter);
            }

            @Override
            public void onFailure(Call<StorageMetaList> call, Throwable t) {
                // The list is shown with what was built so far, with no specification section,
                // before the failure dialog opens.
                buildLocationInfoSection(listSectionItems, storageUnit);
                SectionedListAdapter adapter = new SectionedListAdapter(StorageLayerActivity.this, listSectionItems);
                mLv.setAdapter(adapter);
                String title = NetUtils.generateRequestErrorTitle(mCtx, t);
                String message = NetUtils.generateRequestErrorMessage(mCtx, t);
                showFailureDialog(title, message, true);
            }
        });
    }

    /**
     * Sends the session token as a Bearer Authorization header plus a JSON content type, and hands
     * the GET download to the shared FileDownloader instance.
     */
    private void downloadFile(String hostUrl, String filename) {
        String authToken = "Bearer " + ELabAccount.getAuthToken(this);
        Header [] headers = {
                new BasicHeader("Authorization", authToken),
                new BasicHeader("Content-Type", "application/json; charset=utf-8")
        };

        FileDownloader.getInstance().startGetRequestDownload(mCtx,
                hostUrl, filename, headers, null);
    }

    /**
     * Appends a location section with five fixed rows: department, address, building, floor and
     * room. Null fields become empty strings, so every row is present even when the unit has no
     * data for it.
     */
    private void buildLocationInfoSection(List<BaseListItem> listSectionItems, StorageUnit storageUnit) {
        SectionListItem officialSection =
                new SectionListItem(getResources().getString(R.string.section_storage_location));
        listSectionItems.add(officialSection);

        String department = storageUnit.getDepartment();
        String address = storageUnit.getAddress();
        String building = storageUnit.getBuilding();
        String floor = storageUnit.getFloor();
        String room = storageUnit.getRoom();

        if (null == department) {
            department = "";
        }
        if (null == address) {
            address = "";
        }
        if (null == building) {
            building = "";
        }
        if (null == floor) {
            floor = "";
        }
        if (null == room) {
            room = "";
        }

        String departmentLbl = getResources().getString(R.string.row_department);
        TwoLineListItem officialButton = new TwoLineListItem(departmentLbl, department);
        listSectionItems.add(officialButton);

        String addressLbl = getResources().getString(R.string.row_address);
        officialButton = new TwoLineListItem(addressLbl, address);
        listSectionItems.add(officialButton);

        String buildingLbl = getResources().getString(R.string.row_building);
        officialButton = new TwoLineListItem(buildingLbl, building);
        listSectionItems.add(officialButton);

        String floorLbl = getResources().getString(R.string.row_floor);
        officialButton = new TwoLineListItem(floorLbl, floor);
        listSectionItems.add(officialButton);

        String roomLbl = getResources().getString(R.string.row_room);
        officialButton = new TwoLineListItem(roomLbl, room);
        listSectionItems.add(officialButton);

    }

    /**
     * One disclosure row per child layer. Tapping opens a new instance of this activity with only
     * the child's id, so the child is fetched fresh; it is started without a result, so returning
     * does not refresh this layer.
     */
    private void buildStorageLayerChildSection(List<BaseListItem> listSectionItems, StorageLayer storageLayer) {
        String title = getResources().getString(R.string.section_storage_compartments);
        SectionListItem officialSection = new SectionListItem(title);
        listSectionItems.add(officialSection);

        for (final StorageLayerListItem child : storageLayer.getChildLayers()) {
            OneLineDisclosureListItem btnItem = new OneLineDisclosureListItem(child.getName());
            btnItem.setClickAction(new BaseListItem.Action() {

                @Override
                public void execute() {
                    // start activity
                    Intent i = new Intent(StorageLayerActivity.this,
                            StorageLayerActivity.class);
                    i.putExtra("storageLayerID", child.getStorageLayerID());
                    StorageLayerActivity.this.startActivity(i);
                    overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
                }
            });
            listSectionItems.add(btnItem);
        }

    }

    private void buildStorageLayerSampleSection(List<BaseListItem> listSectionItems, StorageLayer storageLayer) {

        // sort the sample list first
        Collections.sort(storageLayer.getSampleList(), new Comparator<SampleShort>() {
            @Override
            public int compare(SampleShort lhs, SampleShort rhs) {
                // Compares with explicit branches and returns -1, 1 or 0 for less, greater or
                // equal positions.
                if (lhs.getPosition() < rhs.getPosition()) {
                    return -1;
                } else if (lhs.getPosition() > rhs.getPosition()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        for (final SampleShort sample : storageLayer.getSampleList()) {
            int position = sample.getPosition();
            String positionLabel = "";
            // Only grid layers get a position label; a non-grid layer leaves the label empty,
            // which selects the one-line row below.
            if (storageLayer.isGrid()) {
                StorageDimension dimension = storageLayer.getDimension();
                int rows = dimension.getRows().getCount();
                int cols = dimension.getColumns().getCount();
                StorageNumbering rowsNumbering = dimension.getRows().getNumbering();
                StorageNumbering colsNumbering = dimension.getColumns().getNumbering();

                // if its a simple numeric position, just show it.
                if (rowsNumbering == StorageNumbering.NUMERIC && colsNumbering == StorageNumbering.NUMERIC) {
                    positionLabel = getResources().getString(R.string.position) + ": " + position;
                } else {
                    // Otherwise, we convert the position back to corresponding alphanumeric layout
                    position = position-1;
                    positionLabel = getResources().getString(R.string.position) + ": " +
                            StorageLayerHeaderConverter.stringForGridPosition(
                                    position, rows, cols, rowsNumbering, colsNumbering);
                }
            }

            // An empty label gives a one-line colour-coded row, otherwise a two-line row with the
            // label; both use the sample type's background colour and open the same sample screen.
            if (positionLabel.isEmpty()) {
                ColorCodedOneLineDisclosureListItem sampleItem = new ColorCodedOneLineDisclosureListItem(
                        sample.getName(), sample.getSampleType().getBackgroundColor());
                sampleItem.setClickAction(new BaseListItem.Action() {

                    @Override
                    public void execute() {
                        Intent i = new Intent(StorageLayerActivity.this,
                                SampleActivity.class);
                        i.putExtra("sampleID", sample.getSampleID());
                        // Started for a result so that an update-required result from the sample
                        // screen triggers a refetch in onActivityResult.
                        StorageLayerActivity.this.startActivityForResult(i, Constants.ACTIVITY_REQUEST_UPDATE_REQUIRED);

                        overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
                    }
                });
                listSectionItems.add(sampleItem);
            } else {
                ColorCodedTwoLineDisclosureListItem sampleItem = new ColorCodedTwoLineDisclosureListItem(
                        sample.getName(),
                        positionLabel,
                        sample.getSampleType().getBackgroundColor());
                sampleItem.setClickAction(new BaseListItem.Action() {

                    @Override
                    public void execute() {
                        Intent i = new Intent(StorageLayerActivity.this,
                                SampleActivity.class);
                        i.putExtra("sampleID", sample.getSampleID());
                        // Same request code as the one-line row, so a change made on either kind
                        // of row refreshes the layer the same way.
                        StorageLayerActivity.this.startActivityForResult(i, Constants.ACTIVITY_REQUEST_UPDATE_REQUIRED);

                        overridePendingTransition(R.anim.slide_enter_right, R.anim.slide_exit_left);
                    }
                });
                listSectionItems.add(sampleItem);
            }
        }
    }

    /**
     * Storage-layout general info: device type and description rows, with nulls shown as empty
     * strings, plus a location row.
     */
    private void buildStorageLayerGeneralInfoSection(
            List<BaseListItem> listSectionItems, StorageLayer storageLayer) {

        StorageUnit storageUnit = storageLayer.getStorageUnit();

        SectionListItem officialSection =
                new SectionListItem(getResources().getString(R.string.section_storage_general));
        listSectionItems.add(officialSection);

        String deviceType = storageUnit.getDeviceTypeName();
        String description = storageUnit.getNotes();

        if (null == deviceType) {
            deviceType = "";
        }

        if (null == description) {
            description = "";
        }

        String deviceTypLbl = getResources().getString(R.string.row_device_type_name);
        TwoLineListItem officialButton = new TwoLineListItem(deviceTypLbl, deviceType);
        listSectionItems.add(officialButton);

        String descriptionLbl = getResources().getString(R.string.row_description);
        officialButton = new TwoLineListItem(descriptionLbl, description);
        listSectionItems.add(officialButton);

        // Composes "location - name" the same way as the equipment header, falling back to the
        // layer name alone.
        String title = "";

        Location loc = storageLayer.getLocation();
        if (null != loc) {
            String location = loc.toString();
            if (!location.isEmpty()) {
                title = location + " - ";
            }
        }
        title += storageLayer.getName();

        String deviceLocationLbl = getResources().getString(R.string.row_location);
        officialButton = new TwoLineListItem(deviceLocationLbl, title);
        listSectionItems.add(officialButton);
    }

    /**
     * Shows an error dialog with one button that optionally closes the activity
     */
    private void showFailureDialog(String title, String message, final boolean isFinishedOnOkay) {

        if (null == title) {
            title = getResources().getString(R.string.dialog_title_generic_error);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_elab)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (isFinishedOnOkay) {
                            finish();
                        }
                    }
                }).create();

        dialog.show();
    }

    /**
     * Shows or hides the box view and planner buttons for the current storage layer
     */
    private void setUpToolbar() {

        // Looks the button up if the field was not assigned yet, so the visibility calls below
        // have a view to act on.
        if (null == mBoxViewButton) {
            mBoxViewButton = (ImageButton) findViewById(R.id.imagebutton_box_view);
        }

        if (mStorageLayer.isGrid()) {
            mBoxViewButton.setVisibility(View.VISIBLE);
        } else {
            mBoxViewButton.setVisibility(View.GONE);
        }

        if (mStorageLayer.isGrid()) {
            mBoxViewButton.setVisibility(View.VISIBLE);
        } else {
            mBoxViewButton.setVisibility(View.GONE);
        }

        if (mStorageLayer.getStorageUnit().getHasPlanner()) {
            if (null == mCalendarButton) {
                mCalendarButton = (ImageButton) findViewById(R.id.imagebutton_planner);
            }
            mCalendarButton.setVisibility(View.VISIBLE);
            String status = mStorageLayer.getStorageUnit().getStatus();
            // The planner button is enabled only when the status is exactly "Available"; any other
            // status leaves it visible but disabled.
            if (status.equals("Available")) {
                mCalendarButton.setEnabled(true);
            } else {
                mCalendarButton.setEnabled(false);
            }
        }
    }

    @Override
    public void saveScannedBarcode(BarcodeType typ, Object obj) {
        ContentResolver contentResolver = getContentResolver();

        DateTime now = new DateTime(DateTimeZone.UTC);
        // ISO 8601 text with milliseconds, written in UTC so stored rows compare the same way
        // whatever the device time zone.
        String utcTimestamp = now.toString(ISODateTimeFormat.dateTime());

        ContentValues contentValues = new ContentValues();
        StorageLayer storageLayer = (StorageLayer) obj;

        // Remove duplicates from database first
        removeDuplicateStorageLayers(storageLayer.getStorageLayerID());

        contentValues.put("barcode_ID",
                storageLayer.getStorageLayerID());
        contentValues.put("barcode_type",
                BarcodeType.STORAGELAYER.getScope());
        contentValues.put("name",
                storageLayer.getName());
        contentValues.put("device_type",
                storageLayer.getStorageUnit().getDeviceTypeName());
        // No raw barcode text is kept; the row is identified by the id and type columns instead.
        contentValues.put("barcode",
                "");
        contentValues.put("date_added",
                utcTimestamp);

        // insert returns null on failure, so only a successful insert is logged.
        if (contentResolver.insert(
                ELabContract.ScannedBarcode.getContentUri(),
                contentValues) != null) {
            Log.i(TAG, "Barcode stored in DB");
        }
    }

    /**
     * Deletes the scanned-barcode rows matching both this layer id and the storage-layer scope,
     * passing both values as strings, and logs how many were removed.
     */
    private void removeDuplicateStorageLayers(int storageLayerID) {
        ContentResolver contentResolver = getContentResolver();
        String[] selectionArgs = { String.valueOf(storageLayerID),
                String.valueOf(BarcodeType.STORAGELAYER.getScope()) };
        int nrRemoved = contentResolver.delete(ELabContract.ScannedBarcode.getContentUri(),
                "barcode_ID=? AND barcode_type=?", selectionArgs);
        if (nrRemoved > 0) {
            Log.i(TAG, nrRemoved + " duplicate barcodes removed from database");
        }
    }

    @Override
    public void onBackPressed() {
        finish();

        // Activities started with the root flag slide out downward; all others slide back to the
        // right.
        if (getIntent().getBooleanExtra("activityLaunchedFromRoot", false)) {
            overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
        } else {
            overridePendingTransition(R.anim.slide_enter_left, R.anim.slide_exit_right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both a sample update and a move qualify, but only with the update-required result code.
        // Either one is logged as a compartment move before the layer is fetched again.
        if ((requestCode == Constants.ACTIVITY_REQUEST_UPDATE_REQUIRED || requestCode == Constants.ACTIVITY_REQUEST_MOVE) && resultCode == Constants.ACTIVITY_RESULT_CODE_UPDATE_REQUIRED) {
            saveCompartmentMoveAsAction();
            retrieveStorageLayerByID(mStorageLayer.getStorageLayerID());
        }
    }

    /**
     * Writes a recent-action row with the move type, the current time and the item content
     * "id;name"; for example, id 42 and name "Rack B" give "42;Rack B".
     */
    private void saveCompartmentMoveAsAction() {
        ContentResolver contentResolver = getContentResolver();

        ContentValues contentValues = new ContentValues();
        contentValues.put("actionType",
                RecentAction.ActionType.STORAGELAYER_MOVED.toString());
        contentValues.put("timeOfAction",
                new DateTime().toString());

        contentValues.put("itemContent",
                String.valueOf(mStorageLayer.getStorageLayerID()) + ";" +
                        mStorageLayer.getName());

        contentResolver.insert(ELabContract.RecentAction.getContentUri(), contentValues);
    }
 }
