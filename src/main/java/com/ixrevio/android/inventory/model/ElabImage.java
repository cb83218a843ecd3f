/*
 * Serializable record for an image keyed by journal, experiment and file IDs. The IDs come from
 * the constructor, while the local and remote URLs start as null and are filled in only through
 * their setters; experimentFileID is the one ID that can be changed afterward.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

public class ElabImage implements Serializable {

    private int expJournalID;
    private int experimentID;
    private int experimentFileID;

    private String localURL;
    private String remoteURL;

    public ElabImage(int expJournalID, int experimentID, int experimentFileID) {
        this.expJournalID = expJournalID;
        this.experimentID = experimentID;
        this.experimentFileID = experimentFileID;
    }

    public int getExpJournalID() {
        return expJournalID;
    }

    public int getExperimentID() {
        return experimentID;
    }

    public int getExperimentFileID() {
        return experimentFileID;
    }

    public void setExperimentFileID(int experimentFileID) {
        this.experimentFileID = experimentFileID;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    public String getLocalURL() {
        return localURL;
    }

    public void setLocalURL(String localURL) {
        this.localURL = localURL;
    }


}
