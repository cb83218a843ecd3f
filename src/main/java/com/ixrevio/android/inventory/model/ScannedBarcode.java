/*
 * Record of one scanned barcode: when it was added, its legacy barcode text, its ID and type, and
 * the device name and type.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

public class ScannedBarcode implements Serializable {

    /**
     * Kept as the string passed in, with no parsing.
     */
    private String dateAdded;
    private String legacyBarcode;
    private int barcodeID;
    private BarcodeType barcodeType;
    private String deviceName;
    private String deviceType;

    public ScannedBarcode(String dateAdded, String legacyBarcode, int barcodeID, int scope, String deviceName, String deviceType) {
        this.dateAdded = dateAdded;
        this.legacyBarcode = legacyBarcode;
        this.barcodeID = barcodeID;
        // The integer scope is converted once here by BarcodeType.fromScope, and the raw scope
        // value is not kept.
        this.barcodeType = BarcodeType.fromScope(scope);
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public String getLegacyBarcode() {
        return legacyBarcode;
    }

    public int getBarcodeID() {
        return barcodeID;
    }

    public BarcodeType getBarcodeType() {
        return barcodeType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
