/*
 * Holds one study parsed from JSON in its constructor, where every key is read with strict
 * getters, so any missing key throws JSONException. The status is parsed by StudyStatus.fromJSON,
 * dates by Joda-Time's ISO parser, and the approval string is mapped onto the nested Approve enum.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ElabStudy implements Serializable {

    private int studyID;
    private int projectID;
    private int groupID;
    private int subgroupID;
    private int userID;
    private String name;
    private StudyStatus studyStatus;
    private DateTime statusChanged;
    private String description;
    private String notes;
    private Approve approve;
    private DateTime created;
    private boolean deleted;
    private int experimentCount;

    public ElabStudy(JSONObject jsonObject) throws JSONException {

        studyID = jsonObject.getInt("studyID");
        projectID = jsonObject.getInt("projectID");
        groupID = jsonObject.getInt("groupID");
        subgroupID = jsonObject.getInt("subgroupID");
        userID = jsonObject.getInt("userID");
        name = jsonObject.getString("name");
        studyStatus= StudyStatus.fromJSON(jsonObject.getJSONObject("studyStatus"));
        statusChanged = DateTime.parse(jsonObject.getString("statusChanged"));
        description = jsonObject.getString("description");
        notes = jsonObject.getString("notes");
        // Only an exact match with NOTREQUIRED yields NOTREQUIRED; any other value, including a
        // different case or an unknown word, becomes BYSTUDYMANAGER, so "notrequired" maps to
        // BYSTUDYMANAGER.
        approve = jsonObject.getString("approve").equals(Approve.NOTREQUIRED.toString())? Approve.NOTREQUIRED: Approve.BYSTUDYMANAGER;
        created = DateTime.parse(jsonObject.getString("created"));
        deleted = jsonObject.getBoolean("deleted");
        // The count is taken as sent in the JSON, not derived from anything held here.
        experimentCount = jsonObject.getInt("experimentCount");
    }

    public int getStudyID() {
        return studyID;
    }

    public int getProjectID() {
        return projectID;
    }

    public int getGroupID() {
        return groupID;
    }

    public int getSubgroupID() {
        return subgroupID;
    }

    public int getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public StudyStatus getStudyStatus() {
        return studyStatus;
    }

    public DateTime getStatusChanged() {
        return statusChanged;
    }

    public String getDescription() {
        return description;
    }

    public String getNotes() {
        return notes;
    }

    public Approve getApprove() {
        return approve;
    }

    public DateTime getCreated() {
        return created;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getExperimentCount() {
        return experimentCount;
    }

    /**
     * Each constant's toString is its name, which is what the constructor compares the JSON
     * approve value against.
     */
    public enum Approve {
        NOTREQUIRED, BYSTUDYMANAGER
    }
}
