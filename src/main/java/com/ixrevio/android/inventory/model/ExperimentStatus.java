/*
 * Holds an experiment status parsed by fromJSON from a JSON object: an ID, a group ID, colour and
 * label strings, and a type mapped by name onto the nested ExperimentStatusType enum. Every key is
 * read with strict getters, so a missing key throws JSONException.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentStatus implements Serializable {

    int experimentStatusID;
    int groupID;
    String color;
    String status;
    ExperimentStatusType experimentStatusType;

    public static ExperimentStatus fromJSON(JSONObject jsonObject) throws JSONException {

        ExperimentStatus status = new ExperimentStatus();
        status.experimentStatusID = jsonObject.getInt("experimentStatusID");
        status.groupID = jsonObject.getInt("groupID");
        status.color = jsonObject.getString("color");
        status.status = jsonObject.getString("status");
        // Enum.valueOf needs the exact constant name, INIT, PENDING, PROGRESS or COMPLETED, and
        // throws IllegalArgumentException for anything else, which fromJSON does not catch.
        status.experimentStatusType = Enum.valueOf(ExperimentStatusType.class,jsonObject.getString("experimentStatusType")) ;

        return status;
    }

    public int getExperimentStatusID() {
        return experimentStatusID;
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

    public ExperimentStatusType getExperimentStatusType() {
        return experimentStatusType;
    }

    private enum ExperimentStatusType{
        INIT, PENDING, PROGRESS, COMPLETED
    }
}
