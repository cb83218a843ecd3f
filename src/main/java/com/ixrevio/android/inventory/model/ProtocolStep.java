/*
 * One protocol step built from JSON, with a toString that prints every field in a brace-wrapped
 * list.
 */
package com.ixrevio.android.inventory.model;

import org.json.JSONObject;

public class ProtocolStep {

    public int protStepID;
    public String name;
    public String contents;
    public int duration;
    public int order;

    /**
     * No code here assigns this field, so toString always prints 0 for it.
     */
    private int lastEditedUserID;

    public ProtocolStep(final JSONObject stepJSON) {
        // The ID comes from the stepID key; missing keys give 0 or an empty string.
        protStepID = stepJSON.optInt("stepID");
        name = stepJSON.optString("name");
        contents = stepJSON.optString("contents");
        duration = stepJSON.optInt("duration");
        order = stepJSON.optInt("order");
    }

    @Override
    public String toString() {
        return "{ " +
                " protStepID: " + protStepID +
                ", name: \"" + name + "\"" +
                ", contents: \"" + contents + "\"" +
                ", duration:" + duration +
                ", order: " + order +
                ", lastEditedUserID: " + lastEditedUserID +
                " }";
    }
}
