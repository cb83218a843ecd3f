/*
 * Row of a recent-actions table read from a cursor: its _id, action type, time string, and the
 * content taken from the itemContent column.
 */
package com.ixrevio.android.inventory.model;

import android.database.Cursor;

public class RecentAction {

    private int id;
    private ActionType actionType;
    private String timeOfAction;
    private String recentActionContent;

    public RecentAction(final Cursor c){
        this.id = c.getInt(c.getColumnIndex("_id"));
        // The stored string must match an ActionType name exactly, or Enum.valueOf throws
        // IllegalArgumentException; a null value throws NullPointerException.
        this.actionType = Enum.valueOf(ActionType.class, c.getString(c.getColumnIndex("actionType")));
        this.timeOfAction = c.getString(c.getColumnIndex("timeOfAction"));
        this.recentActionContent = c.getString(c.getColumnIndex("itemContent"));
    }

    public int getId() {
        return id;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getTimeOfAction() {
        return timeOfAction;
    }

    public String getRecentActionContent() {
        return recentActionContent;
    }

    /**
     * Rows store these constants by name, so renaming a constant breaks reading rows saved under
     * the old name.
     */
    public enum ActionType {
        SAMPLE_QUANTITY_CHANGED,
        SAMPLE_MOVED,
        SAMPLE_ARCHIVED,
        STORAGELAYER_MOVED,
        NOTE_ADDED,
        NOTE_EDITED,
        NOTE_ADDED_SYNC,
        SCAN,
        IMAGE_ADDED,
        IMAGE_ADDED_SYNC,
    }
}
