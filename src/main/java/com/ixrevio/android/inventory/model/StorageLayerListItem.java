/*
 * Short listing entry for a storage layer, parsed from JSON with its ID, maximum size, barcode,
 * name and grid flag.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageLayerListItem implements Serializable {

    private static final long serialVersionUID = -8551383748630072572L;

    private int storageLayerID;
    private int maxSize;
    private String barcode;
    private String name;
    private boolean isGrid;

    public StorageLayerListItem(JSONObject layerItem) throws JSONException {
        storageLayerID = layerItem.getInt("storageLayerID");
        // maxSize is the only optional key and defaults to -1; the other four are required, and a
        // missing one throws JSONException.
        maxSize = layerItem.optInt("maxSize", -1);
        barcode = layerItem.getString("barcode");
        name = layerItem.getString("name");
        // getBoolean also accepts the strings "true" and "false".
        isGrid = layerItem.getBoolean("isGrid");
    }

    public int getStorageLayerID() {
        return storageLayerID;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getName() {
        return name;
    }

    public boolean isGrid() {
        return isGrid;
    }
}
