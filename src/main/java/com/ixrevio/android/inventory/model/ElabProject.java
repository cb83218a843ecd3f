/*
 * Builds a project from a JSON object in its constructor. IDs, the creation date and the study
 * count use strict getters that throw JSONException when a key is absent, while name, group name,
 * description and notes use optString and fall back to an empty string.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ElabProject implements Serializable {

    private int projectID;
    private int groupID;
    private String groupName;
    private int userID;
    private String name;
    private String description;
    private String notes;
    private DateTime created;
    private int studyCount;


    public ElabProject(JSONObject projObj) throws JSONException {

        projectID = projObj.getInt("projectID");
        name = projObj.optString("name");
        groupID = projObj.getInt("groupID");
        groupName = projObj.optString("groupName");
        userID = projObj.getInt("userID");
        description = projObj.optString("description");
        notes = projObj.optString("notes");
        // Joda-Time's ISO parser throws IllegalArgumentException, not JSONException, on text it
        // cannot read.
        created = DateTime.parse(projObj.getString("created"));
        // The count comes from the key numStudies, not studyCount.
        studyCount = projObj.getInt("numStudies");
    }

    public int getProjectID() {
        return projectID;
    }

    public int getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getUserID() {
        return userID;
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

    public int getStudyCount() {
        return studyCount;
    }
}
