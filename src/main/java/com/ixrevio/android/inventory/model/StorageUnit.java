/*
 * Holds one storage unit parsed from a JSON object: its barcode and name, its location fields,
 * device type, status, two flags and its managers. The static fromJSON is the only code that sets
 * the fields, and each getter returns the stored value. Because the class is Serializable, the
 * manager list is serialized with it, so StorageManager must be serializable too.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageUnit implements Serializable {


    private String barcode;
    private String name;
    private String department;
    private String address;
    private String building;
    private String floor;
    private String room;
    private String notes;
    private String deviceType;
    private String deviceTypeName;
    private String status;
    private boolean hasPlanner;
    private boolean hasValidation;
    /**
     * Starts as an empty list, so a unit made by the default constructor never returns null from
     * getManagerList.
     */
    private List<StorageManager> managerList = new ArrayList<>();


    /**
     * Throws JSONException when "barcode" or "name" is missing. Every other string falls back to
     * "" when absent, and both flags fall back to false, so callers cannot tell an absent field
     * from an empty one.
     */
    public static StorageUnit fromJSON(JSONObject json) throws JSONException {
        StorageUnit unit = new StorageUnit();

        unit.barcode = json.getString("barcode");
        unit.name = json.getString("name");
        unit.department = json.optString("department");
        unit.address = json.optString("address");
        unit.building = json.optString("building");
        unit.floor = json.optString("floor");
        unit.room = json.optString("room");
        unit.notes = json.optString("notes");
        unit.deviceType = json.optString("deviceType");
        unit.deviceTypeName = json.optString("deviceTypeName");
        unit.status = json.optString("status");
        unit.hasPlanner = json.optBoolean("hasPlanner");
        unit.hasValidation = json.optBoolean("hasValidation");

        // Replaces the initial list with a fresh one. If "managers" is absent or is not an array,
        // optJSONArray returns null and the unit ends up with no managers instead of failing.
        unit.managerList = new ArrayList<>();
        JSONArray managerJSONArray = json.optJSONArray("managers");

        if(managerJSONArray != null) {
            for (int i = 0; i < managerJSONArray.length(); i++) {
                StorageManager manager = new StorageManager();
                // Each array element must be a JSON object, or getJSONObject throws and the whole
                // parse fails. Managers are parsed by StorageManager.fromJSON and added in array
                // order.
                manager = manager.fromJSON(managerJSONArray.getJSONObject(i));
                unit.managerList.add(manager);
            }
        }


        return unit;
    }


    public String getBarcode() {
        return barcode;
    }

    public String getName() {
        return name;
    }

    public String getDepartment() {
        return department;
    }

    public String getAddress() {
        return address;
    }

    public String getBuilding() {
        return building;
    }

    public String getFloor() {
        return floor;
    }

    public String getRoom() {
        return room;
    }

    public String getNotes() {
        return notes;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }



    public String getStatus() {
        return status;
    }

    public boolean getHasPlanner() {
        return hasPlanner;
    }

    public boolean getHasValidation() {
        return hasValidation;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller show up in this
     * unit.
     */
    public List<StorageManager> getManagerList() {
        return managerList;
    }

    private static final long serialVersionUID = 7587659518002894258L;
}
