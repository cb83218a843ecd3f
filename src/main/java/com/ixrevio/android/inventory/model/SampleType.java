/*
 * Sample type with an ID, a name and two colour strings, built by fromJSON.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleType implements Serializable {

    private static final long serialVersionUID = 5779483513520055242L;

    private int sampleTypeID;
    private String name;
    private String backgroundColor;
    private String foregroundColor;

    /**
     * Returns a new object on each call; the private fields have no setters, so the values are
     * fixed after parsing.
     */
    public static SampleType fromJSON(JSONObject sampleType) throws JSONException {
        SampleType result = new SampleType();

        // The ID and name are optional, defaulting to -1 and an empty string; both colours are
        // required, and a missing one throws JSONException.
        result.sampleTypeID = sampleType.optInt("sampleTypeID", -1);
        result.name = sampleType.optString("name", "");
        result.backgroundColor = sampleType.getString("backgroundColor");
        result.foregroundColor = sampleType.getString("foregroundColor");

        return result;
    }

    public int getSampleTypeID() {
        return sampleTypeID;
    }

    public String getName() {
        return name;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }
}
