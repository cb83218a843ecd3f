/*
 * Named metadata entry of a storage, with a value, order, file ID and type; fromJSON parses it,
 * and entries sort by their order field.
 */
package com.ixrevio.android.inventory.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageMeta implements Comparable<StorageMeta> {

    private int storageMetaID;
    private String name;
    private String value;
    private int order;
    private int metaFileID;
    private MetaDataType metaType;

    public static StorageMeta fromJSON(JSONObject meta) throws JSONException {
        StorageMeta result = new StorageMeta();

        result.storageMetaID = meta.getInt("storageMetaID");
        result.name = meta.getString("name");
        result.value = meta.getString("value");
        // order and metaFileID default to -1 when missing. The other keys are required, and an
        // unknown metaType name makes valueOf throw IllegalArgumentException rather than
        // JSONException.
        result.order = meta.optInt("order", -1);
        result.metaFileID = meta.optInt("metaFileID", -1);
        result.metaType = MetaDataType.valueOf(meta.getString("metaType"));

        return result;
    }

    protected StorageMeta() {

    }

    public int getStorageMetaID() {
        return storageMetaID;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }

    public int getMetaFileID() {
        return metaFileID;
    }

    public MetaDataType getMetaType() {
        return metaType;
    }

    @Override
    public int compareTo(StorageMeta another) {
        // Sorts in ascending order: orders 2 and 5 give -3, which puts this entry first, and
        // entries without an order (-1) sort before numbered ones.
        return this.order - another.getOrder();
    }
}
