/*
 * Holds one measurement unit, built either from a JSON object or from a database cursor row that
 * uses the same five names, and can write itself back out as JSON text with those same keys.
 */
package com.ixrevio.android.inventory.model;

import android.database.Cursor;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MeasurementUnit in a subunit of a QuantityBaseType (Liter, Gram, Unit)
 */

public class MeasurementUnit {

    public int quantityID;
    public String quantityName;
    public String unitName;
    public String unitShort;
    public float calculationFactor;

    public MeasurementUnit(JSONObject unit) throws JSONException {
        quantityID = unit.getInt("quantityID");
        quantityName = unit.getString("quantityName");
        unitName = unit.getString("unitName");
        unitShort = unit.getString("unitShort");
        // The double goes through BigDecimal.valueOf, which uses the double's shortest decimal
        // string, before it is narrowed to float.
        calculationFactor = BigDecimal.valueOf(unit.getDouble("calculationFactor")).floatValue();
    }

    public MeasurementUnit(Cursor unit) {
        quantityID = unit.getInt(unit.getColumnIndex("quantityID"));
        quantityName = unit.getString(unit.getColumnIndex("quantityName"));
        unitName = unit.getString(unit.getColumnIndex("unitName"));
        unitShort = unit.getString(unit.getColumnIndex("unitShort"));
        calculationFactor = unit.getFloat(unit.getColumnIndex("calculationFactor"));
    }

    /**
     * Builds the JSON text by concatenation, quoting the three string fields and leaving the ID
     * and the factor as bare numbers.
     */
    String toJSONString() {
        return "{" +
                "\"quantityID\": " + quantityID +
                ",\"quantityName\": \"" + quantityName + "\"" +
                ",\"unitName\": \"" + unitName + "\"" +
                ",\"unitShort\": \"" + unitShort + "\"" +
                ",\"calculationFactor\": " + calculationFactor +
                '}';
    }
}
