/*
 * Abstract base for a typed metadata entry. fromJSON reads sampleDataType and picks a subclass for
 * a file list, sample links or a plain string. The protected constructors fill the shared ID, key
 * and type fields, and each subclass constructor sets them through super. A null from fromJSON
 * means the type was unknown or the entry had no content.
 */
package com.ixrevio.android.inventory.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Meta implements Serializable {

    private static final long serialVersionUID = 4193715085333038699L;

    protected int sampleMetaID;
    protected MetaDataType sampleDataType;
    protected String key;

    /**
     * Returns null rather than an empty entry, so callers must check the result before use.
     */
    public static Meta fromJSON(JSONObject meta) throws JSONException {

        MetaDataType sampleDataType = parseSampleDataType(meta);

        if (sampleDataType == null) {
            return null;
        }

        switch (sampleDataType) {

            case FILE:
                JSONArray files = meta.optJSONArray("files");
                if (files != null && files.length() > 0) {
                    return new MetaFile(meta);
                } else {
                    return null;
                }

            case SAMPLELINK:
                JSONArray sampleLinks = meta.optJSONArray("samples");
                if (sampleLinks != null && sampleLinks.length() > 0) {
                    return new MetaSampleLink(meta);
                } else {
                    return null;
                }

            // Every other type, such as TEXT, DATE or PROJECT, is kept as a string. It is dropped
            // when value is absent or empty, since optString yields an empty string for a missing
            // key.
            default:
                String value = meta.optString("value");
                if(!value.isEmpty()) {
                    return new MetaString(meta);
                } else {
                    return null;
                }
        }
    }

    /**
     * An absent key gives an empty string, which valueOf rejects, so a missing or unknown type
     * becomes null instead of an exception.
     */
    private static MetaDataType parseSampleDataType(JSONObject meta) {
        try {
            return MetaDataType.valueOf(meta.optString("sampleDataType"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static MetaDataType parseSampleDataType(JsonObject meta) {
        try {
            return MetaDataType.valueOf(meta.getAsJsonPrimitive("sampleDataType").getAsString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    Meta(JSONObject meta) throws JSONException {
        // A missing sampleMetaID defaults to -1.
        sampleMetaID = meta.optInt("sampleMetaID", -1);
        key = meta.optString("key");
        sampleDataType = parseSampleDataType(meta);
    }

    Meta(JsonObject meta) {
        sampleMetaID = meta.getAsJsonPrimitive("sampleMetaID").getAsInt();
        key = meta.getAsJsonPrimitive("key").getAsString();
        sampleDataType = parseSampleDataType(meta);
    }

    public int getSampleMetaID() {
        return sampleMetaID;
    }

    public MetaDataType getSampleDataType() {
        return sampleDataType;
    }

    public String getKey() {
        return key;
    }
}
