/*
 * Kinds of quantity (volume, mass, count) with a display value and a case-insensitive parser from
 * text.
 */
package com.ixrevio.android.inventory.model;

public enum QuantityType {
    VOLUME("Volume"),
    MASS("Mass"),
    NUMBER("Number");

    private String value;

    QuantityType(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }

    public static QuantityType fromString(final String typeAsString) {
        if (typeAsString.equalsIgnoreCase("Volume")) {
            return QuantityType.VOLUME;
        } else if (typeAsString.equalsIgnoreCase("Mass")) {
            return QuantityType.MASS;
        } else if (typeAsString.equalsIgnoreCase("Number") || typeAsString.equalsIgnoreCase("enzyme activity")) {
            return QuantityType.NUMBER;
        } else {
            throw new IllegalArgumentException("Invalid quantity type specified");
        }
    }
}
