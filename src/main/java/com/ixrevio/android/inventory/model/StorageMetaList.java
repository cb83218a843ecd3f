package com.ixrevio.android.inventory.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of GET storage/{storageID}/meta, filled by Gson: the device's specifications in "data".
 * data is never null: it starts empty.
 */
public class StorageMetaList {

    private List<StorageMeta> data = new ArrayList<>();

    public List<StorageMeta> getData() {
        return data;
    }
}
