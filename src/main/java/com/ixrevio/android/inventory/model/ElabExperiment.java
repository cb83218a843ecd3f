/*
 * Holds one experiment parsed from a JSON object in the constructor, which reads every key with
 * strict getters, so a missing key or wrong type throws JSONException and no object is returned.
 * The dates go through Joda-Time's ISO parser and the status is delegated to
 * ExperimentStatus.fromJSON. Fields are set only there and exposed through getters.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ElabExperiment implements Serializable {

    private int experimentID;
    private int groupID;
    private int subgroupID;
    private int userID;
    private int workflowStepID;
    private String name;
    private String description;
    private String notes;
    private DateTime created;
    private ExperimentStatus experimentStatus;
    private DateTime statusChanged;
    private int dependencyExperimentID;
    private DateTime due;
    private boolean deleted;
    private boolean template;

    public ElabExperiment(JSONObject expObj) throws JSONException {

        experimentID = expObj.getInt("experimentID");
        groupID = expObj.getInt("groupID");
        subgroupID = expObj.getInt("subgroupID");
        userID = expObj.getInt("userID");
        workflowStepID = expObj.getInt("workflowStepID");
        name = expObj.getString("name");
        description = expObj.getString("description");
        notes = expObj.getString("notes");
        // DateTime.parse throws IllegalArgumentException, not JSONException, on text it cannot
        // read, so a caller catching only JSONException will not see that failure.
        created = DateTime.parse(expObj.getString("created"));
        // The status must be a nested JSON object; any JSONException raised while reading it
        // passes straight out of this constructor.
        experimentStatus = ExperimentStatus.fromJSON(expObj.getJSONObject("experimentStatus"));
        statusChanged = DateTime.parse(expObj.getString("statusChanged"));
        dependencyExperimentID = expObj.getInt("dependencyExperimentID");
        // The due date is required like the other two dates; there is no optional read for it.
        due = DateTime.parse(expObj.getString("due"));
        deleted = expObj.getBoolean("deleted");
        template = expObj.getBoolean("template");
    }

    public int getExperimentID() {
        return experimentID;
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

    public int getWorkflowStepID() {
        return workflowStepID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getNotes() {
        return notes;
    }

    public DateTime getCreated() {
        return created;
    }

    public ExperimentStatus getExperimentStatus() {
        return experimentStatus;
    }

    public DateTime getStatusChanged() {
        return statusChanged;
    }

    public int getDependencyExperimentID() {
        return dependencyExperimentID;
    }

    public DateTime getDue() {
        return due;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isTemplate() {
        return template;
    }
}
