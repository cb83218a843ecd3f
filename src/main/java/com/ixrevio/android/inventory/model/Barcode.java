/*
 * Builds a serializable barcode record from JSON: fromJSON reads the integer id and maps the type
 * string onto the BarcodeType constant with that exact name.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Barcode implements Serializable {

    private static final long serialVersionUID = -5204859537881437803L;
    private int id;
    private BarcodeType type;

    public static Barcode fromJSON(JSONObject jsonObject)throws JSONException {

        Barcode barcode = new Barcode();
        barcode.id = jsonObject.getInt("id");
        // valueOf throws IllegalArgumentException on an unmatched name rather than falling back to
        // UNKNOWN as fromScope does.
        barcode.type =  BarcodeType.valueOf(jsonObject.getString("type"));

        return barcode;
    }

    protected Barcode() {

    }

    public int getId() {
        return id;
    }

    public BarcodeType getType() {
        return type;
    }
}
