/*
 * Reads every row of the measurement-unit content URI into MeasurementUnit objects, in the order
 * the cursor returns them because no sort order is passed. A null cursor gives an empty list, and
 * an open cursor is closed once the last row has been read.
 */
package com.ixrevio.android.util;

import android.content.Context;
import android.database.Cursor;

import com.ixrevio.android.content.ELabContract;
import com.ixrevio.android.inventory.model.MeasurementUnit;

import java.util.ArrayList;
import java.util.List;

public class ELabUtils {
    private ELabUtils() {
    }

    public static List<MeasurementUnit> getMeasurementUnits(Context context) {
        List<MeasurementUnit> measurementUnitList = new ArrayList<>();

        Cursor measurementUnitCursor = context.getContentResolver().query(ELabContract.MeasurementUnit.getContentUri(),
                ELabContract.MeasurementUnit.PROJECTION_ALL, null, null, null);
        if (measurementUnitCursor != null) {
            while(measurementUnitCursor.moveToNext()) {
                MeasurementUnit measurementUnit = new MeasurementUnit(measurementUnitCursor);
                measurementUnitList.add(measurementUnit);
            }

            measurementUnitCursor.close();
        }
        return measurementUnitList;
    }
}
