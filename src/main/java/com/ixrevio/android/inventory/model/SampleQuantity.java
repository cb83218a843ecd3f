/*
 * Amount of a sample with its unit names, conversion factor and quantity type, parsed from JSON by
 * fromJSON. Every key is required, and any missing or unparsable value ends in JSONException.
 */
package com.ixrevio.android.inventory.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleQuantity {

    private double amount;
    private String unit;
    private String unitShort;
    private String displayUnit;
    private Float calculationFactor;
    private QuantityType quantityType;

    public static SampleQuantity fromJSON(JSONObject quantity) throws JSONException {
        SampleQuantity result = new SampleQuantity();

        result.amount = quantity.getDouble("amount");
        result.unit = quantity.getString("unit");
        result.unitShort = quantity.getString("unitShort");
        result.displayUnit = quantity.getString("displayUnit");

        // The factor is read as a string and parsed with Float.valueOf, so both "1000" and 1000 in
        // the JSON work; a non-numeric string is rethrown as JSONException.
        String calculationFactorString = quantity.getString("calculationFactor");
        try {
            result.calculationFactor = Float.valueOf(calculationFactorString);
        } catch (NumberFormatException e) {
            throw new JSONException("Failed to parse calculation factor in Sample Quantity");
        }

        // QuantityType.fromString's IllegalArgumentException is rethrown as JSONException with the
        // same message, so callers handle one exception type.
        String quantityType = quantity.getString("quantityType");
        try {
            result.quantityType = QuantityType.fromString(quantityType);
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }

        return result;
    }

    public double getAmount() {
        return amount;
    }

    public String getUnit() {
        return unit;
    }

    public String getUnitShort() {
        return unitShort;
    }

    public String getDisplayUnit() {
        return displayUnit;
    }

    public Float getCalculationFactor() {
        return calculationFactor;
    }

    public QuantityType getQuantityType() {
        return quantityType;
    }
}
