/*
 * Metadata entry holding a single text value plus a truncated flag; the constructor requires both
 * the value and truncated keys and throws JSONException if either is missing.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaString extends Meta implements Serializable {

    private static final long serialVersionUID = -4592335541016244931L;

    protected String value;
    protected boolean truncated;

    MetaString(JSONObject meta) throws JSONException {
        super(meta);
        value = meta.getString("value");
        truncated = meta.getBoolean("truncated");
    }

    public String getValue() {
        return value;
    }

    public boolean isTruncated() {
        return truncated;
    }
}
