/*
 * Holds one notification as read from a local database row. fromCursor fills a blank instance
 * through the setters, and the ten-argument constructor takes the same fields directly. remoteRead
 * and localDeleted are kept as the plain ints the cursor holds, and reverseDate is set by neither
 * path, only by setReverseDate.
 */
package com.ixrevio.android.inventory.model;

import android.database.Cursor;

import java.io.Serializable;

public class ElabNotification implements Serializable {

    private String notificationID;
    private String priority;
    private String scope;
    private int senderID;
    private String senderName;
    private String sendDate;
    private String reverseDate;
    private String readDate;
    private String message;
    private int remoteRead;
    private int localDeleted;

    /**
     * Used by fromCursor, which fills every field except reverseDate afterward; until then the
     * strings are null and the ints 0.
     */
    public ElabNotification() {

    }

    /**
     * Leaves reverseDate null. The parameters are not in field order, with message before
     * readDate, so callers must pass those two in this order.
     */
    public ElabNotification(String notificationID, String priority, String scope, int senderID, String senderName, String sendDate, String message, String readDate, int remoteRead, int localDeleted) {

        this.notificationID =notificationID;
        this.priority = priority;
        this.scope = scope;
        this.senderID = senderID;
        this.senderName = senderName;
        this.sendDate = sendDate;
        this.readDate = readDate;
        this.message = message;
        this.remoteRead = remoteRead;
        this.localDeleted = localDeleted;
    }

    /**
     * Reads the row the cursor currently points at and does not move the cursor, so the caller
     * positions it first. Each column index is looked up by name on every call.
     */
    public static ElabNotification fromCursor(Cursor cursor){
        ElabNotification notification = new ElabNotification();
        // getColumnIndex returns -1 for a column not in the query, and reading index -1 fails, so
        // every column named here must be in the projection.
        notification.setNotificationID(cursor.getString(
                cursor.getColumnIndex("notificationID")));
        notification.setPriority(cursor.getString(
                cursor.getColumnIndex("priority")));
        notification.setScope(cursor.getString(
                cursor.getColumnIndex("scope")));
        notification.setSenderID(cursor.getInt(
                cursor.getColumnIndex("senderID")));
        notification.setSenderName(cursor.getString(
                cursor.getColumnIndex("senderName")));
        notification.setSendDate(cursor.getString(
                cursor.getColumnIndex("sendDate")));
        notification.setReadDate(cursor.getString(
                cursor.getColumnIndex("readDate")));
        notification.setMessage(cursor.getString(
                cursor.getColumnIndex("message")));
        notification.setRemoteRead(cursor.getInt(
                cursor.getColumnIndex("remoteRead")));
        notification.setLocalDeleted(cursor.getInt(
                cursor.getColumnIndex("localDeleted")));

        return notification;
    }

    public String getNotificationID() {
        return notificationID;
    }

    public String getPriority() {
        return priority;
    }

    public String getScope() {
        return scope;
    }

    public String getReverseDate() {
        return reverseDate;
    }

    public String getSenderName() {
        return senderName;
    }

    public int getSenderID() {
        return senderID;
    }

    public String getSendDate() {
        return sendDate;
    }

    public String getMessage() {
        return message;
    }

    public String getReadDate() {
        return readDate;
    }

    public int getRemoteRead() {return remoteRead;}

    public int getLocalDeleted() {return localDeleted;}

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    public void setNotificationID(String notificationID) {
        this.notificationID = notificationID;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderID(int senderID) {
        this.senderID = senderID;
    }

    public void setSendDate(String sendDate) {this.sendDate = sendDate;}

    /**
     * The only place reverseDate gets a value; getReverseDate returns null until this is called.
     */
    public void setReverseDate(String reverseDate) {
        this.reverseDate = reverseDate;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRemoteRead(int remoteRead) {this.remoteRead = remoteRead;}

    public void setLocalDeleted(int localDeleted) {this.localDeleted = localDeleted;}
}
