/*
 * Reservation read from JSON, with its ID, permanence flag, start and end times, type, the person
 * it is reserved for and a description. Start, end and description can be replaced after parsing,
 * and getLayoutResource names the list row layout for it.
 */
package com.ixrevio.android.inventory.model;

import com.ixrevio.android.R;
import com.ixrevio.android.util.DateUtils;

import org.json.JSONObject;

public class Reservation {

    private int reservationId;
    private boolean isPermanent;
    private String start;
    private String end;
    private String reservationType;
    private int reservedForId;
    private String reservedForName;
    private String description;

    public static Reservation fromJSON(JSONObject reservation) {

        Reservation result = new Reservation();

        // Each field uses an opt getter, so a missing key yields 0, false or an empty string
        // rather than an exception; the ID comes from storageLayerReservationID.
        result.reservationId = reservation.optInt("storageLayerReservationID");
        result.isPermanent = reservation.optBoolean("isPermanent");
        // The start and end strings pass through DateUtils.convertUTCDateToLocal before they are
        // stored, so the getters return the converted form; a missing key passes an empty string
        // to it.
        result.start = DateUtils.convertUTCDateToLocal(reservation.optString("start"));
        result.end = DateUtils.convertUTCDateToLocal(reservation.optString("end"));
        result.reservationType = reservation.optString("reservationType");
        result.reservedForId = reservation.optInt("reservedForID");
        result.reservedForName = reservation.optString("reservedForName");
        result.description = reservation.optString("description");
        return result;
    }

    public int getReservationId() {
        return reservationId;
    }

    public boolean getIsPermanent() {
        return isPermanent;
    }

    public String getStart() {
        return start;
    }

    public void setStart(final String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(final String end) {
        this.end = end;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getReservationType() {
        return reservationType;
    }

    public int getReservedForId() {
        return reservedForId;
    }

    public String getReservedForName() {
        return reservedForName;
    }

    public int getLayoutResource() {
        return R.layout.list_item_reservation;
    }

    public String getDescription() {
        return description;
    }
}
