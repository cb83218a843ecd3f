package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * StudyStatus describes the status of a study as delivered by the server.
 *
 */
public class StudyStatus implements Serializable {

    /******************************************************************************
     *
     * StudyStatus defines status objects for Studies.
     */
    StudyStatusType studyStatusType;
    int groupID;
    int studyStatusID;
    String status;
    String color;

    /******************************************************************************
     * static fromJSON() creates a study status element from the given JSON object.
     *
     * @param object JSONObject
     * @return StudyStatus object built from the given JSON
     */
    public static StudyStatus fromJSON(JSONObject object) throws JSONException {

        // All five keys are required. A missing or mistyped key throws JSONException and no
        // partial status is returned.
        StudyStatus status = new StudyStatus();

        status.studyStatusID = object.getInt("studyStatusID");
        status.groupID = object.getInt("groupID");
        status.color = object.getString("color");
        status.status = object.getString("status");
        // Enum.valueOf throws IllegalArgumentException, not JSONException, when the text is not
        // exactly a constant name. Matching is case-sensitive, so "pending" fails where "PENDING"
        // succeeds.
        status.studyStatusType = Enum.valueOf(StudyStatusType.class, object.getString("studyStatusType"));

        return status;
    }

    public int getStudyStatusID() {
        return studyStatusID;
    }


    public int getGroupID() {
        return groupID;
    }


    public String getColor() {
        return color;
    }


    public String getStatus() {
        return status;
    }

    public StudyStatusType getStudyStatusType() {
        return studyStatusType;
    }
    /******************************************************************************
     *  StudyStatusType defines the status types for studies.
     */
    private enum StudyStatusType {

        /**
         * These names must match the server strings exactly; renaming a constant breaks parsing of
         * that status.
         */
        INIT ,
        PENDING,
        PROGRESS,
        COMPLETED

    }


}
