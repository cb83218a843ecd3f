/*
 * Serializable pair of an experiment ID and name; the constructor is package-private, so only
 * classes in this package can create one, and neither value changes afterward.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

public class ExperimentData implements Serializable {
    private int experimentID;
    private String experimentName;

    ExperimentData(int experimentID, String experimentName) {
        this.experimentID = experimentID;
        this.experimentName = experimentName;
    }

    public int getExperimentID() {
        return experimentID;
    }

    public String getExperimentName() {
        return experimentName;
    }
}
