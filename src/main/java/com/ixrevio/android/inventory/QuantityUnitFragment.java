/*
 * Shows a dialog in which the user picks a quantity type and then one of that type's measurement
 * units, and on OK hands the chosen MeasurementUnit to mListener. onCreateView finds the views,
 * wires the buttons and then installs both spinner adapters. Choosing a type runs getRelatedUnits,
 * which queries the content provider and refills the shared units list in place. The unit adapter
 * holds that same list, so notifyDataSetChanged is enough to redraw the unit spinner. The caller
 * must set mListener before OK is pressed, or OK does nothing.
 */
package com.ixrevio.android.inventory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixrevio.android.R;
import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.MeasurementUnit;
import com.ixrevio.android.inventory.model.QuantityType;
import com.ixrevio.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QuantityUnitFragment extends DialogFragment {

    public static final String TAG = QuantityUnitFragment.class.getSimpleName();

    Context mCtx;
    private Button mCancelButton;
    private Button mOkButton;
    private Spinner mQuantityTypeSpinner;
    private Spinner mQuantityUnitSpinner;

    /**
     * OK only reports a unit and dismisses when this is non-null; while it is null the OK button
     * leaves the dialog open.
     */
    protected QuantitySelectionListener mListener;

    private QuantityUnitSpinnerAdapter mUnitSpinnerAdapter;

    /**
     * Bound as the selection arguments for the IN clause of the volume and mass queries. The
     * quantityName condition then keeps only the names from this list that belong to the chosen
     * quantity.
     */
    private String[] validUnitNames = {"liter", "milliliter", "microliter", "gram", "kilogram", "milligram", "microgram"};

    /**
     * List of units to display in the inner units spinner (mQuantityUnitSpinner)
     */
    private List<MeasurementUnit> units = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_quantity_unit, container, false);

        // getDialog() is null when the fragment is not shown as a dialog. When it is shown as one,
        // a tap outside no longer closes it, so the buttons are the way to leave.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }

        // The activity context is used later by both adapters and by getRelatedUnits for its
        // content resolver.
        mCtx = getActivity();

        // Find view elements
        mCancelButton = (Button) v.findViewById(R.id.button_set_quantity_cancel);
        mOkButton = (Button) v.findViewById(R.id.button_set_quantity_ok);
        mQuantityTypeSpinner = (Spinner) v.findViewById(R.id.spinner_quantity_unit_type);
        mQuantityUnitSpinner = (Spinner) v.findViewById(R.id.spinner_quantity_unit);

        // Both calls dereference the view fields, so the findViewById lookups above must run
        // first.
        setOnClickListeners();
        setUpAdapters();

        return v;
    }

    private void setUpAdapters() {
        mQuantityTypeSpinner.setAdapter(new QuantityTypeSpinnerAdapter(mCtx));

        // Spinner also fires onItemSelected for its initial selection once it is laid out, so the
        // units for the first type load without an explicit call.
        mQuantityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The type is read back from the row's text, which relies on getView returning a
                // TextView whose text is exactly the type's getValue(), the string that fromString
                // maps back.
                TextView textView = (TextView) view;
                QuantityType type = QuantityType.fromString((String) textView.getText());
                getRelatedUnits(type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapter receives the units list object itself. getRelatedUnits clears and refills
        // that object, so reassigning units to a new list would leave the adapter showing stale
        // rows.
        mUnitSpinnerAdapter = new QuantityUnitSpinnerAdapter(mCtx, units);
        mQuantityUnitSpinner.setAdapter(mUnitSpinnerAdapter);
    }

    /**
     * Replaces the contents of units with the rows for the given type, then tells the unit adapter
     * to redraw.
     */
    private void getRelatedUnits(QuantityType type) {
        ContentResolver contentResolver = mCtx.getContentResolver();
        Cursor cursor;

        switch (type) {
            case VOLUME:
                // The placeholder list is sized from validUnitNames.length, so each of the seven
                // names binds to one placeholder. Rows come back sorted by unitName ascending.
                cursor = contentResolver.query(ELabContract.MeasurementUnit.getContentUri(), ELabContract.MeasurementUnit.PROJECTION_ALL,
                        "unitName in (" + StringUtils.makeSQLPlaceholders(validUnitNames.length) + ") AND " +
                                "quantityName = 'Volume'", validUnitNames, "unitName ASC");
                break;
            case MASS:
                cursor = contentResolver.query(ELabContract.MeasurementUnit.getContentUri(), ELabContract.MeasurementUnit.PROJECTION_ALL,
                        "unitName in (" + StringUtils.makeSQLPlaceholders(validUnitNames.length) + ") AND " +
                                "quantityName = 'Mass'", validUnitNames, "unitName ASC");
                break;
            case NUMBER:
                // Numbers have a single unit, so this case looks up the one row whose unitName is
                // "unit", with no sort order.
                String unitName = "unit";

                cursor = contentResolver.query(ELabContract.MeasurementUnit.getContentUri(), ELabContract.MeasurementUnit.PROJECTION_ALL,
                        "unitName = ?", new String[]{unitName}, null);
                break;
            // Any other type returns before touching units or the adapter, so the previously shown
            // units stay.
            default:
                return;
        }

        // If the query returns no cursor, units keeps its old contents, although the adapter is
        // still notified below.
        if (cursor != null) {
            units.clear();

            while (cursor.moveToNext()) {
                units.add(new MeasurementUnit(cursor));
            }

            // Closing here releases the cursor once every row has been copied into a
            // MeasurementUnit.
            cursor.close();
        }

        mUnitSpinnerAdapter.notifyDataSetChanged();
    }

    private void setOnClickListeners() {
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // With an empty unit list the spinner has no selection, and getSelectedItem
                    // then passes null to the listener.
                    MeasurementUnit selectedUnit = (MeasurementUnit) mQuantityUnitSpinner.getSelectedItem();
                    mListener.onUnitSelect(selectedUnit);
                    dismiss();
                }
            }
        });
    }

    /**
     * Lists every QuantityType constant in declaration order. The closed spinner shows a plain
     * TextView, and the drop-down shows the list_item_one_line layout; both display getValue().
     */
    private class QuantityTypeSpinnerAdapter extends BaseAdapter {
        private Context mCtx;
        private LayoutInflater mInflater;

        private QuantityType[] data;


        QuantityTypeSpinnerAdapter(Context mCtx) {
            this.mCtx = mCtx;
            this.data = QuantityType.values();
            mInflater = (LayoutInflater) this.mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView row;

            // A recycled view is reused only when it is a TextView; otherwise a new row is
            // inflated.
            if (convertView != null && (convertView instanceof TextView)) {
                row = (TextView) convertView;
            } else {
                row = (TextView) mInflater.inflate(R.layout.list_item_one_line, parent, false);
            }
            String typeName = data[position].getValue();
            row.setText(typeName);
            return row;
        }

        @Override
        public int getCount() {
            return QuantityType.values().length;
        }

        @Override
        public QuantityType getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row;
            if (convertView != null && (convertView instanceof TextView)) {
                row = (TextView) convertView;
            } else {
                row = new TextView(mCtx);
            }
            String typeName = data[position].getValue();
            row.setText(typeName);
            return row;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * Reads the fragment's units list by reference, so its count and rows follow whatever
     * getRelatedUnits last loaded.
     */
    private class QuantityUnitSpinnerAdapter extends BaseAdapter {
        private Context mCtx;
        private LayoutInflater mInflater;
        private List<MeasurementUnit> unitList;

        QuantityUnitSpinnerAdapter(Context mCtx, List<MeasurementUnit> unitList) {
            this.mCtx = mCtx;
            this.unitList = unitList;
            mInflater = (LayoutInflater) this.mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView row;

            if (convertView != null && (convertView instanceof TextView)) {
                row = (TextView) convertView;
            } else {
                row = (TextView) mInflater.inflate(R.layout.list_item_one_line, parent, false);
            }
            String unitName = unitList.get(position).unitName;
            row.setText(unitName);
            return row;
        }

        @Override
        public int getCount() {
            return unitList.size();
        }

        @Override
        public Object getItem(int position) {
            return unitList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row;
            if (convertView != null && (convertView instanceof TextView)) {
                row = (TextView) convertView;
            } else {
                row = new TextView(mCtx);
            }
            // Each time the closed spinner draws its row, it is disabled when that unit is "unit"
            // (compared ignoring case) and enabled for any other unit. Switching from Number back
            // to Volume therefore re-enables it as soon as the new row is drawn.
            String unitName = unitList.get(position).unitName;

            // Disable this spinner for the "unit"(number) selection, no sub-units for numbers
            mQuantityUnitSpinner.setEnabled(!unitName.equalsIgnoreCase("unit"));

            if (unitName.equalsIgnoreCase("unit")) {
                // The raw name "unit" is replaced by a readable label from string resources in the
                // closed view. The drop-down shows raw names, but it cannot open while the spinner
                // is disabled.
                row.setText(mCtx.getResources().getString(R.string.quantity_unit_number));
            } else {
                row.setText(unitName);
            }
            return row;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }


        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return unitList.isEmpty();
        }
    }

    /**
     * QuantityListener interface.
     * Sends back the quantity unit selected by the user
     */
    interface QuantitySelectionListener {
        /**
         * Receives the item selected in the unit spinner at the moment OK is pressed.
         */
        void onUnitSelect(MeasurementUnit unit);
    }
}
