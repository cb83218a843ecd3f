/*
 * Base units (Liter, Gram, Unit) with a display value, plus a mapping from each QuantityType to
 * its base unit.
 */
package com.ixrevio.android.inventory.model;

public enum QuantityBaseType {
    LITER("Liter"),
    GRAM("Gram"),
    UNIT("Unit");

    private String value;

    QuantityBaseType(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }

    public static QuantityBaseType getBaseUnit(QuantityType from){
        switch (from) {
            case VOLUME:
                return QuantityBaseType.LITER;
            case MASS:
                return QuantityBaseType.GRAM;
            case NUMBER:
                return QuantityBaseType.UNIT;
            default:
                // Not reached for the three current QuantityType constants; a null argument throws
                // NullPointerException at the switch instead.
                return null;
        }
    }
}
