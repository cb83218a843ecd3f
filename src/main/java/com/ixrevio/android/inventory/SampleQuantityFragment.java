/*
 * Shows a dialog that changes a sample's stored quantity on the server by adding to it,
 * subtracting from it, setting it or clearing it. When the view is created it fetches the sample's
 * current quantity. If the server answers 404, it fetches the default quantity type of the
 * sample's type instead. It then loads the measurement units of that type from a local content
 * provider, downloading and caching every unit first if a shared preference flag says they were
 * never retrieved. The loaded units fill mMeasurementUnits, their display strings in
 * mMeasurementUnitNames back the spinner, and only then are the radio buttons wired, because their
 * starting state depends on mQuantity. On save, the typed amount is scaled by unit prefix and sent
 * with the matching REST call; success notifies mSampleQuantityListener and dismisses the dialog.
 */
package com.ixrevio.android.inventory;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.ixrevio.android.AttributedCircleView;
import com.ixrevio.android.R;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.MeasurementUnit;
import com.ixrevio.android.inventory.model.QuantityBaseType;
import com.ixrevio.android.inventory.model.QuantityType;
import com.ixrevio.android.inventory.model.Sample;
import com.ixrevio.android.inventory.model.SampleQuantity;
import com.ixrevio.android.inventory.model.SampleType;
import com.ixrevio.android.net.CustomJsonHttpResponseHandler;
import com.ixrevio.android.net.ELabRestClient;
import com.ixrevio.android.util.ColorUtils;
import com.ixrevio.android.util.StringUtils;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the unit picked in QuantityUnitFragment through onUnitSelect, which it registers
 * as that fragment's listener when the spinner's "other" entry is chosen.
 */
public class SampleQuantityFragment extends DialogFragment implements QuantityUnitFragment.QuantitySelectionListener {

    public static final String TAG = "SampleQuantityFragment";

    private static final int SPINNER_MAX_HEIGHT = 500;
    /**
     * Bound as the selection arguments for the mass and volume queries in
     * createMeasurementUnitCursor, so its length must match the number of placeholders built
     * there; a unit missing from this array never appears in those lists.
     */
    private String[] validUnitNames = { "liter", "milliliter", "microliter", "gram", "kilogram", "milligram", "microgram"};

    /**
     * Read from the arguments in onCreate and used without a null check in onCreateView and every
     * REST call, so the fragment must be created with a "sampleSerialized" argument.
     */
    private Sample mSample;

    /**
     * Units of the current quantity type in cursor order; the spinner entry at index i describes
     * mMeasurementUnits.get(i), which onUnitSelect relies on.
     */
    private List<MeasurementUnit> mMeasurementUnits = new ArrayList<>();
    /**
     * Shared by reference with mAdapter, so it is cleared and refilled in place rather than
     * replaced, followed by notifyDataSetChanged.
     */
    private List<String> mMeasurementUnitNames = new ArrayList<>();

    private Spinner mQuantityUnitSpinner;
    private EditText mQuantityAmountEditText;

    /**
     * Stays null when the sample has no quantity (404 path), which makes setUpRadioButtons allow
     * only the set action.
     */
    private SampleQuantity mQuantity;

    private QuantitySpinnerAdapter mAdapter;
    private Context mCtx;

    private RadioButton mAddButton;
    private RadioButton mSubtractButton;
    private RadioButton mSetButton;
    private RadioButton mClearButton;

    /**
     * Called after any successful add, subtract, set or clear, just before the dialog dismisses
     * itself; it may be left null.
     */
    SampleQuantityListener mSampleQuantityListener;

    interface SampleQuantityListener {
        void onQuantityChange();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Deserializes the sample here so that it is available before onCreateView reads its type
        // color and name.
        Bundle args = getArguments();
        if (args != null) {
            mSample = (Sample) args.getSerializable("sampleSerialized");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sample_quantity, container, false);

        mCtx = getActivity();

        // With no tap-outside cancel, the back arrow and a successful save are the only in-dialog
        // ways to close it, apart from a parse failure of the quantity response.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }

        setUpViews(rootView);

        AttributedCircleView circleView = rootView.findViewById(R.id.circleview_sample_quantity);
        // The circle takes the sample type's background color, parsed from its hex string.
        circleView.setCircleColor(ColorUtils.colorFromHexString(mSample.getSampleType().getBackgroundColor()));

        TextView sampleTextView = rootView.findViewById(R.id.textview_sample_name);
        sampleTextView.setText(mSample.getName());

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears focus so the amount field does not keep input focus while the dialog is paused.
        if (mQuantityAmountEditText != null) {
            mQuantityAmountEditText.clearFocus();
        }
    }

    private void setUpViews(View rootView) {
        ImageButton backArrow = rootView.findViewById(R.id.imagebutton_back);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button saveButton = rootView.findViewById(R.id.button_save_quantity);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveButtonClick();
            }
        });

        mSubtractButton = rootView.findViewById(R.id.quantity_subtract);
        mAddButton = rootView.findViewById(R.id.quantity_add);
        mSetButton = rootView.findViewById(R.id.quantity_set);
        mClearButton = rootView.findViewById(R.id.quantity_clear);

        mQuantityAmountEditText = rootView.findViewById(R.id.edittext_quantity_amount);

        mQuantityUnitSpinner = rootView.findViewById(R.id.spinner_quantity_unit);

        // The popup height limit is applied only on non-tablet layouts.
        boolean isTablet = getResources().getBoolean(R.bool.isTab);
        if (!isTablet) {
            limitSpinnerHeight();
        }

        // The adapter must exist before getQuantityUnits, because its callbacks call
        // notifyDataSetChanged on it through getMeasurementUnitNames.
        setUpAdapter();

        // Starts the asynchronous chain quantity → units → names → radio buttons; until it
        // completes, the spinner is empty and the radio buttons have no listeners.
        getQuantityUnits();
    }

    private void setUpAdapter() {
        mAdapter = new QuantitySpinnerAdapter(mCtx, mMeasurementUnitNames);
        mQuantityUnitSpinner.setAdapter(mAdapter);
        mQuantityUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.getItemAtPosition(position);
                String objectItem = (String) parent.getItemAtPosition(position);
                // The "other" entry opens the full unit picker instead of choosing a unit here.
                if (objectItem.equals(getResources().getString(R.string.measurement_unit_other))) {
                    startQuantityUnitFragment();
                } else {
                    // Compares each unit's name with the whole selected display string and calls
                    // onUnitSelect for every match.
                    for (MeasurementUnit unit : mMeasurementUnits) {
                        if (unit.unitName.equalsIgnoreCase(objectItem)) {
                            onUnitSelect(unit);
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Runs again each time the unit names are rebuilt, so listeners are reassigned and the
     * starting checked state is recomputed from mQuantity.
     */
    private void setUpRadioButtons() {
        mSubtractButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Adding and subtracting lock the unit spinner, so only the amount field stays
            // editable; set unlocks both, and clear locks both.
            mQuantityUnitSpinner.setEnabled(false);
            mQuantityAmountEditText.setEnabled(true);
        }
        });
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQuantityUnitSpinner.setEnabled(false);
                mQuantityAmountEditText.setEnabled(true);
            }
        });
        mSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQuantityUnitSpinner.setEnabled(true);
                mQuantityAmountEditText.setEnabled(true);
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQuantityUnitSpinner.setEnabled(false);
                mQuantityAmountEditText.setEnabled(false);
            }
        });

        // A sample without a quantity can only have one set, so the other three actions are
        // disabled and set is checked.
        if (mQuantity == null) {
            mSetButton.toggle();
            mSubtractButton.setEnabled(false);
            mAddButton.setEnabled(false);
            mClearButton.setEnabled(false);
        } else {
            // If set is already checked (for example after onUnitSelect), the spinner stays
            // editable; otherwise subtract becomes the default action with the unit locked.
            if (mSetButton.isChecked()) {
                mQuantityUnitSpinner.setEnabled(true);
            } else {
                mSubtractButton.toggle();
                mQuantityUnitSpinner.setEnabled(false);
            }

            // Builds the same "name | short" form that getMeasurementUnitNames produces, e.g.
            // "gram | g", so indexOf can find the current unit; if nothing matches, indexOf yields
            // -1.
            String displayUnit = mQuantity.getDisplayUnit().toLowerCase() + " | " + mQuantity.getUnitShort();

            mQuantityUnitSpinner.setSelection(mMeasurementUnitNames.indexOf(displayUnit));
            // Shows the current amount as a hint rather than as text, so an untouched field still
            // reads as empty on save.
            mQuantityAmountEditText.setHint(String.valueOf(mQuantity.getAmount()));
        }
    }

    private void startQuantityUnitFragment() {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            QuantityUnitFragment quantityUnitFragment = new QuantityUnitFragment();
            // The listener is assigned directly on the new instance, so the picked unit reaches
            // onUnitSelect only while this fragment holds that field.
            quantityUnitFragment.mListener = this;

            quantityUnitFragment.show(fm, "QuantityUnitFragment");
        }
    }

    /* Reflection hack to limit the height of the spinner */
    private void limitSpinnerHeight() {
        // Reaches the Spinner's private popup field by name; if the field is missing, has another
        // type or cannot be accessed, the spinner keeps its default popup height.
        try {
            Field popupField = Spinner.class.getDeclaredField("mPopup");
            popupField.setAccessible(true);

            ListPopupWindow popupWindow = (ListPopupWindow) popupField.get(mQuantityUnitSpinner);
            popupWindow.setHeight(SPINNER_MAX_HEIGHT);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // Ignore
        }
    }

    private void getQuantityUnits() {
        // On success, stores the parsed quantity and loads units for its type; a parse error is
        // logged and the dialog closes.
        ELabRestClient.getSampleQuantityByID(mCtx, mSample.getSampleID(), new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SampleQuantity quantity = SampleQuantity.fromJSON(response);
                    mQuantity = quantity;
                    getMeasurementUnits(mQuantity.getQuantityType());
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse response for SampleQuantity", e);
                    dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 404 means the sample has no quantity yet, so the unit list comes from the
                // sample type's default instead and mQuantity stays null.
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // The sample does not have a sample quantity associated with it
                    getDefaultQuantity();
                } else {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            }
        });
    }

    private void getDefaultQuantity() {
        SampleType sampleType = mSample.getSampleType();
        // Reads only the "defaultQuantityType" field of the sample type; a parse failure is logged
        // and leaves the spinner empty.
        ELabRestClient.getSampleTypeByID(mCtx, sampleType.getSampleTypeID(), new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String type = response.getString("defaultQuantityType");
                    QuantityType quantityType = QuantityType.fromString(type);
                    getMeasurementUnits(quantityType);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse response for default SampleQuantityType", e);
                }
            }
        });
    }

    private void subtractSampleQuantity(double amount) {
        // The amount arrives already scaled by convertUnitAmount; the dialog is dismissed only on
        // success.
        ELabRestClient.subtractQuantity(mCtx, mSample.getSampleID(), amount, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (mSampleQuantityListener != null) {
                    mSampleQuantityListener.onQuantityChange();
                }
                dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A 403 gets a permission dialog, a 400 gets the invalid-amount dialog, and any
                // other status gets a generic error.
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    showFailureDialog(getResources().getString(R.string.dialog_permission_denied), getResources().getString(R.string.dialog_msg_quantity_set_permission_denied));
                } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_quantity_invalid_amount), mCtx.getResources().getString(R.string.dialog_msg_quantity_amount_below_zero));
                } else {
                    showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_generic_error), mCtx.getResources().getString(R.string.error_message_unexpected_error));
                }
            }
        });
    }

    private void addSampleQuantity(double amount) {
        ELabRestClient.addQuantity(mCtx, mSample.getSampleID(), amount, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (mSampleQuantityListener != null) {
                    mSampleQuantityListener.onQuantityChange();
                }
                dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Unlike subtraction, add has no special case for 400; every status except 403
                // shows the generic error.
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    showFailureDialog(getResources().getString(R.string.dialog_permission_denied), getResources().getString(R.string.dialog_msg_quantity_set_permission_denied));
                } else {
                    showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_generic_error), mCtx.getResources().getString(R.string.error_message_unexpected_error));
                }
            }
        });
    }

    private void setSampleQuantity(Double amount) {
        // Looks the unit up again from the spinner; if it or its base quantity type cannot be
        // resolved, nothing is sent and no message is shown.
        MeasurementUnit measurementUnit = getCurrentlySelectedUnit();
        if (measurementUnit == null) {
            return;
        }
        QuantityType quantityType = QuantityType.fromString(measurementUnit.quantityName);
        QuantityBaseType quantityBaseType = QuantityBaseType.getBaseUnit(quantityType);
        if (quantityBaseType == null)
            return;
        // Sends the base type value and the selected unit name together with the amount, which
        // onSaveButtonClick has already scaled.
        ELabRestClient.setQuantity(mCtx, mSample.getSampleID(), quantityBaseType.getValue(), measurementUnit.unitName, amount, new CustomJsonHttpResponseHandler(mCtx) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (mSampleQuantityListener != null) {
                    mSampleQuantityListener.onQuantityChange();
                }
                dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Statuses other than 403 fall back to the CustomJsonHttpResponseHandler default
                // handling.
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    showFailureDialog(getResources().getString(R.string.dialog_permission_denied), getResources().getString(R.string.dialog_msg_quantity_set_permission_denied));
                } else {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            }
        });
    }

    private void clearQuantity() {
        // Clearing needs neither an amount nor a unit; onSaveButtonClick calls this before any
        // validation.
        ELabRestClient.clearQuantity(mCtx, mSample.getSampleID(), new CustomJsonHttpResponseHandler(mCtx) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (mSampleQuantityListener != null) {
                    mSampleQuantityListener.onQuantityChange();
                }
                dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    showFailureDialog(getResources().getString(R.string.dialog_permission_denied), getResources().getString(R.string.dialog_msg_quantity_set_permission_denied));
                } else {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            }
        });
    }

    /**
     * Returns the parsed amount, 0.0 for empty input, or null after showing a dialog; callers
     * treat null as "abort".
     */
    private Double validateAmount(String amountStr) {
        double amount;
        try {
            // An empty field counts as zero, so saving with only the hint shown sends 0.
            if (amountStr.isEmpty()) {
                return 0.0;
            }
            amount = Double.parseDouble(amountStr);
            // Negative values are routed to the second catch through IllegalArgumentException,
            // e.g. "-2" gives the amount-too-low dialog.
            if (amount < 0) {
                throw new IllegalArgumentException("Amount can not be less than 0");
            }
        } catch (NumberFormatException e) {
            showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_quantity_invalid_amount), mCtx.getResources().getString(R.string.dialog_msg_quantity_invalid_amount));
            return null;
        } catch (IllegalArgumentException e2) {
            showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_quantity_invalid_amount), mCtx.getResources().getString(R.string.dialog_msg_quantity_amount_too_low));
            return null;
        }

        return amount;
    }

    /**
     * Returns the MeasurementUnit behind the spinner's current entry, or null for the "other"
     * entry or an unknown name.
     */
    private MeasurementUnit getCurrentlySelectedUnit() {
        String selectedObject = (String) mQuantityUnitSpinner.getSelectedItem();
        // Splits the display string on the pipe; "milligram | mg" yields "milligram " and " mg",
        // and the first part is trimmed to "milligram".
        String[] parts = selectedObject.split("\\|");
        // The number entry has no pipe, so it is let through explicitly and mapped to the stored
        // name "unit".
        if (parts.length > 1 || selectedObject.equals(mCtx.getResources().getString(R.string.quantity_unit_number))) {
            String selectedObjectUnit = parts[0].trim();

            if (selectedObject.equals(mCtx.getResources().getString(R.string.quantity_unit_number))) {
                selectedObjectUnit = "unit";
            }

            for (MeasurementUnit unit : mMeasurementUnits) {
                if (unit.unitName.equalsIgnoreCase(selectedObjectUnit)) {
                    return unit;
                }
            }
        }
        return null;
    }

    private void onSaveButtonClick() {
        // Clear skips amount and unit checks entirely.
        if (mClearButton.isChecked()){
            clearQuantity();
            return;
        }

        String amountStr = mQuantityAmountEditText.getText().toString();
        Double amount = validateAmount(amountStr);
        MeasurementUnit measurementUnit = getCurrentlySelectedUnit();

        // validateAmount has already shown a dialog when amount is null; a null unit aborts
        // silently.
        if (amount == null || measurementUnit == null) {
            return;
        }

        // Scaled by the selected unit's name prefix before the checked action is dispatched;
        // exactly one of the three remaining radio buttons picks the call.
        double converted = convertUnitAmount(measurementUnit.unitName, amount);

        if (mSubtractButton.isChecked()) {
            subtractSampleQuantity(converted);
        } else if (mAddButton.isChecked()) {
            addSampleQuantity(converted);
        } else if (mSetButton.isChecked()) {
            setSampleQuantity(converted);
        }
    }

    /**
     * Scales by the unit name's prefix alone, case-insensitively: 2 kilogram gives 2000, 250
     * milligram gives 0.25, 500 microliter gives 0.0005, and "gram", "liter" or "unit" pass
     * through unchanged.
     */
    public double convertUnitAmount(String unit, double amount) {
        if (unit.toLowerCase().startsWith("kilo")) {
            return amount * 1000;
        } else if (unit.toLowerCase().startsWith("milli")) {
            return amount / 1000;
        } else if (unit.toLowerCase().startsWith("micro")) {
            return amount / 1000000;
        } else {
            return amount;
        }
    }

    private void getMeasurementUnits(final QuantityType quantityType) {
        // The preference flag is set only after a successful batch insert, so until then every
        // call downloads the full unit list again.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        boolean retrieved = defaultPrefs.getBoolean("pref_measurement_units_retrieved", false);
        if (retrieved) {
            // The cached path runs synchronously, so mMeasurementUnits is already updated when
            // this method returns; the download path updates it later in the callback.
            Cursor cursor = createMeasurementUnitCursor(quantityType);
            if (cursor != null) {
                getMeasurementUnitsFromCursor(cursor);
            }
        } else {
            ELabRestClient.getMeasurementUnits(mCtx, new CustomJsonHttpResponseHandler(mCtx) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    List<MeasurementUnit> measurementUnits = new ArrayList<>();
                    // Rows that fail to parse are logged and skipped, so the remaining units are
                    // still stored.
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            measurementUnits.add(new MeasurementUnit(response.getJSONObject(i)));
                        } catch (JSONException e) {
                            Log.w(TAG, "Parse error during measurement unit sync", e);
                        }
                    }
                    // Stores the downloaded units before querying, so the filtered list always
                    // comes from the content provider.
                    storeMeasurementUnits(measurementUnits);
                    Cursor cursor = createMeasurementUnitCursor(quantityType);
                    if (cursor != null) {
                        getMeasurementUnitsFromCursor(cursor);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failed download shows a generic error and leaves the spinner without
                    // units.
                    showFailureDialog(mCtx.getResources().getString(R.string.dialog_title_generic_error), mCtx.getResources().getString(R.string.error_message_unexpected_error));
                }
            });
        }
    }

    private void getMeasurementUnitsFromCursor(Cursor measurementUnitsCursor) {
        // Moves to the first row before the loop; each MeasurementUnit is built from the cursor's
        // current row, and the loop advances once per row.
        measurementUnitsCursor.moveToFirst();
        mMeasurementUnits.clear();

        for (int i = 0; i < measurementUnitsCursor.getCount(); i++) {
            MeasurementUnit unit = new MeasurementUnit(measurementUnitsCursor);
            mMeasurementUnits.add(unit);
            measurementUnitsCursor.moveToNext();
        }

        // Closes the cursor here, which makes this method its owner; callers must not use it
        // afterwards.
        measurementUnitsCursor.close();
        getMeasurementUnitNames();
    }

    private Cursor createMeasurementUnitCursor(QuantityType quantityType) {
        Cursor cursor = null;
        ContentResolver contentResolver = mCtx.getContentResolver();
        // One placeholder per entry in validUnitNames, so the mass and volume queries accept only
        // those seven names.
        String selection = "unitName in (" + StringUtils.makeSQLPlaceholders(validUnitNames.length) + ")";
        switch (quantityType) {
            case NUMBER:
                // The number type has a single stored unit named "unit" and needs no selection
                // arguments.
                cursor = contentResolver.query(ELabContract.MeasurementUnit.getContentUri(), ELabContract.MeasurementUnit.PROJECTION_ALL, "unitName = 'unit'", null, "unitName ASC");
                break;
            case MASS:
                // The IN list limits results to known names, and the LIKE suffix keeps only mass
                // units, e.g. gram, kilogram, milligram and microgram, sorted by name.
                cursor = contentResolver.query(ELabContract.MeasurementUnit.getContentUri(), ELabContract.MeasurementUnit.PROJECTION_ALL, selection + " AND unitName LIKE '%gram'", validUnitNames, "unitName ASC");
                break;
            case VOLUME:
                cursor = contentResolver.query(ELabContract.MeasurementUnit.getContentUri(), ELabContract.MeasurementUnit.PROJECTION_ALL, selection + " AND unitName LIKE '%liter'", validUnitNames, "unitName ASC");
                break;
            default:
                // Any other type returns a null cursor, which callers check before reading.
                Log.w(TAG, "Invalid quantityType passed on to getMeasurementUnits()");
                break;
        }
        return cursor;
    }

    /**
     * Copies the unit's five fields into column-named values for a single insert into the unit
     * table.
     */
    private ContentProviderOperation createMeasurementUnitInsertOperation(MeasurementUnit measurementUnit) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ELabContract.MeasurementUnit.getContentUri());

        ContentValues cv = new ContentValues();
        cv.put("quantityID", measurementUnit.quantityID);
        cv.put("quantityName", measurementUnit.quantityName);
        cv.put("unitName", measurementUnit.unitName);
        cv.put("unitShort", measurementUnit.unitShort);
        cv.put("calculationFactor", measurementUnit.calculationFactor);

        builder.withValues(cv);
        return builder.build();
    }

    private void storeMeasurementUnits(List<MeasurementUnit> measurementUnits) {
        // An empty download returns before deleting, so an existing cache is not wiped and the
        // flag stays unset.
        if (measurementUnits.isEmpty()) {
            return;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (MeasurementUnit measurementUnit : measurementUnits) {
            operations.add(createMeasurementUnitInsertOperation(measurementUnit));
        }

        ContentResolver cr = mCtx.getContentResolver();
        // Deletes every cached unit before the batch insert; if the batch throws, the table stays
        // empty and the flag is not set.
        cr.delete(ELabContract.MeasurementUnit.getContentUri(), null, null);
        try {
            cr.applyBatch(ELabContract.AUTHORITY, operations);

            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mCtx).edit();
            prefs.putBoolean("pref_measurement_units_retrieved", true);
            prefs.apply();
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while inserting new measurement units", e);
        }
    }

    private void getMeasurementUnitNames() {
        // Rebuilds the entries in the same order as mMeasurementUnits, so index i in both lists
        // refers to the same unit.
        mMeasurementUnitNames.clear();

        for (MeasurementUnit unit : mMeasurementUnits) {
            // The unit named "unit" is shown with a localized label, which
            // getCurrentlySelectedUnit maps back to "unit".
            if (unit.unitName.equalsIgnoreCase("Unit")) {
                mMeasurementUnitNames.add(getResources().getString(R.string.quantity_unit_number));
            } else {
                mMeasurementUnitNames.add(unit.unitName + " | " + unit.unitShort);
            }
        }

        // The "other" entry is always appended last, after all unit entries.
        mMeasurementUnitNames.add(getResources().getString(R.string.measurement_unit_other));
        mAdapter.notifyDataSetChanged();

        // Radio buttons are configured only once units exist, since setUpRadioButtons selects the
        // current unit in the spinner.
        setUpRadioButtons();
    }

    @Override
    public void onUnitSelect(MeasurementUnit measurementUnit) {
        final QuantityType quantityType = QuantityType.fromString(measurementUnit.quantityName);
        // Reloads the list for the picked unit's quantity type, e.g. picking kilogram while a
        // volume list is shown switches the spinner to mass units.
        getMeasurementUnits(quantityType);

        // When units are cached, the list has already been reloaded for the new type at this
        // point. The unit whose name matches the picked unit is selected.
        for (MeasurementUnit unit : mMeasurementUnits) {
            if (unit.unitName.equalsIgnoreCase(measurementUnit.unitName)) {
                int index = mMeasurementUnits.indexOf(unit);
                // The index in mMeasurementUnits equals the spinner position because the names
                // list mirrors it and only adds "other" at the end; checking set then lets the
                // spinner stay editable.
                mQuantityUnitSpinner.setSelection(index, true);
                mSetButton.toggle();
            }
        }
    }

    private void showFailureDialog(String title, String message) {
        // Uses the activity context saved in onCreateView, and the OK button only closes the
        // alert, not this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_elab)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Views are plain TextViews for the closed spinner and a one-line layout for the drop-down
     * list; item ids are the positions, reported as stable.
     */
    private class QuantitySpinnerAdapter extends BaseAdapter {
        private Context mCtx;
        /**
         * The same list object as mMeasurementUnitNames, so changes made by the fragment appear
         * here after notifyDataSetChanged.
         */
        private List<String> unitNames;
        private LayoutInflater mInflater;

        private QuantitySpinnerAdapter(Context context, List<String> unitNames) {
            this.mCtx = context;
            this.unitNames = unitNames;
            this.mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // Reuses a recycled view only when it is already a TextView; otherwise it inflates a
            // new row.
            if (convertView instanceof TextView) {
                view = (TextView) convertView;
            } else {
                view = (TextView) mInflater.inflate(R.layout.list_item_one_line, parent, false);
            }

            String name = unitNames.get(position);
            view.setText(name);
            return view;
        }

        @Override
        public int getCount() {
            return unitNames.size();
        }

        @Override
        public Object getItem(int position) {
            return unitNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView instanceof TextView) {
                view = (TextView) convertView;
            } else {
                view = new TextView(mCtx);
            }

            view.setText(unitNames.get(position));
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return unitNames.isEmpty();
        }
    }
}
