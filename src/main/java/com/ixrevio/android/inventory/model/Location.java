/*
 * Models a storage location as a chain of parent links; getRootName climbs to the topmost ancestor
 * and returns its name, and toString joins names from the root down with " - ". The text fields
 * start as empty strings and parent as null.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

public class Location implements Serializable {

    private static final long serialVersionUID = 3935930183998453020L;
    private Location parent;
    private String name = "";
    private int storageLayerID;
    private String barcode = "";
    private int position;
    private String positionName = "";

    public Location getParent() {
        return parent;
    }

    /**
     * Recursion ends at the location whose parent is null, so a lone location returns its own
     * name.
     */
    public String getRootName() {

        if (parent != null)
            return parent.getRootName();

        return getName();
    }

    public String getName()
    {
        return name;
    }

    public int getStorageLayerID()
    {
        return storageLayerID;
    }

    public String getBarcode()
    {
        return barcode;
    }

    public int getPosition()
    {
        return position;
    }

    public String getPositionName()
    {
        return positionName;
    }

    @Override
    public String toString()
    {
        if(name == null)
            return "";

        StringBuilder result = new StringBuilder();

        // Printing the parent first puts ancestors on the left, so a chain Freezer, Rack, Box
        // prints as "Freezer - Rack - Box".
        if (parent != null) {
            result.append(parent.toString());
            result.append(" - ");
        }

        result.append(getName());
        return result.toString();
    }
}
