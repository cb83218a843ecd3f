/*
 * Storage layer with its IDs, name, size, position, and grid and transposed flags, plus its
 * storage unit, location, dimension, and the samples and child layers it holds. No code here sets
 * these fields; the Gson annotations map the JSON keys storage, samples and storageLayers onto
 * three of them.
 */
package com.ixrevio.android.inventory.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StorageLayer implements Serializable {

    private static final long serialVersionUID = -6562859449297285234L;

    private int storageLayerID;
    private int storageID;
    private String name;
    private int maxSize;
    private int position;
    private boolean isGrid;
    private boolean transposed;
    @SerializedName("storage")
    private StorageUnit storageUnit;
    private Location location;
    private StorageDimension dimension;
    @SerializedName("samples")
    private List<SampleShort> sampleList = new ArrayList<>();
    @SerializedName("storageLayers")
    private List<StorageLayerListItem> childLayers = new ArrayList<>();

    public int getStorageLayerID() {
        return storageLayerID;
    }

    public int getStorageID() {
        return storageID;
    }

    public String getName() {
        return name;
    }

    public StorageUnit getStorageUnit() {
        return storageUnit;
    }

    public Location getLocation() {
        return location;
    }

    public int getPosition() {
        return position;
    }

    public boolean isGrid() {
        return isGrid;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public StorageDimension getDimension() {
        return dimension;
    }

    public List<SampleShort> getSampleList() {
        return sampleList;
    }

    public List<StorageLayerListItem> getChildLayers() {
        return childLayers;
    }

    public boolean isTransposed() {
        return transposed;
    }
}
