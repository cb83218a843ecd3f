/*
 * Ties each barcode type to an integer scope; fromScope scans the constants in declaration order
 * and returns UNKNOWN when none matches, so a scope of 7 gives UNKNOWN.
 */
package com.ixrevio.android.inventory.model;

public enum BarcodeType {
    UNKNOWN(0), SAMPLE(5), STORAGELAYER(8), SAMPLESERIES(11);

    private int scope;

    BarcodeType(int scope){
        this.scope = scope;
    }

    public static BarcodeType fromScope(int scope) {
        for(BarcodeType t : BarcodeType.values()){
            if(t.scope == scope)
                return t;
        }
        return UNKNOWN;
    }

    public int getScope() {
        return scope;
    }
}
