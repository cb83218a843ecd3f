/*
 * Parses a notification digest entry from JSON: notificationID is required and throws
 * JSONException when absent, while readDate and deleteDate are each read in their own try block,
 * so either may be missing without failing the parse.
 */
package com.ixrevio.android.inventory.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ElabNotificationDigest {

    private int notificationID;
    private String readDate;
    private String deleteDate;

    public static ElabNotificationDigest fromJSON(JSONObject jsonObject)throws JSONException {

        ElabNotificationDigest notificationDigestItem = new ElabNotificationDigest();
        notificationDigestItem.setNotificationID(jsonObject.getInt("notificationID"));
        try {
            String tmpReadDate = jsonObject.getString("readDate");
            // The exact value 0001-01-01T00:00:00Z is stored as an empty string, as is a missing
            // key in the catch below, so callers see "" whenever no real date came in.
            notificationDigestItem.setReadDate(tmpReadDate.equals("0001-01-01T00:00:00Z")? "":tmpReadDate);
        } catch (JSONException jsonException) {
            notificationDigestItem.setReadDate("");
        }
        try {
            String tmpDeleteDate = jsonObject.getString("deleteDate");
            // Same rule as readDate, kept separate so a missing readDate does not skip this one.
            notificationDigestItem.setDeleteDate(tmpDeleteDate.equals("0001-01-01T00:00:00Z")? "":tmpDeleteDate);
        } catch (JSONException jsonException){
            notificationDigestItem.setDeleteDate("");
        }
        return notificationDigestItem;
    }

    public int getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    public String getDeleteDate() {
        return deleteDate;
    }

    public void setDeleteDate(String deleteDate) {
        this.deleteDate = deleteDate;
    }

}
