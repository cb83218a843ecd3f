/*
 * Serializable value object for a file identified by journal, experiment and file IDs, plus a name
 * and URL. The constructor chosen decides the hybrid-storage state: the five-argument one leaves
 * onHybridStorage false and localStorageRequest null, while the six-argument one records the
 * request and sets the flag. With no setters, all values are fixed after construction.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

public class ElabFile  implements Serializable {

    private String fileName;
    private int expJournalID;
    private int experimentID;
    private int experimentFileID;
    private String fileURL;

    private boolean onHybridStorage = false;
    private String localStorageRequest;

    public ElabFile(String fileName, int expJournalID, int experimentID, int experimentFileID, String fileURL) {

        this.fileName = fileName;
        this.expJournalID = expJournalID;
        this.experimentID = experimentID;
        this.experimentFileID = experimentFileID;
        this.fileURL = fileURL;
    }

    /**
     * Sets onHybridStorage to true even when localStorageRequest is null, so the flag records
     * which constructor ran rather than whether a request exists.
     */
    public ElabFile(String fileName, int expJournalID, int experimentID, int experimentFileID, String fileURL, String localStorageRequest) {
        this.fileName = fileName;
        this.expJournalID = expJournalID;
        this.experimentID = experimentID;
        this.experimentFileID = experimentFileID;
        this.fileURL = fileURL;

        this.localStorageRequest = localStorageRequest;
        onHybridStorage = true;
    }

    public String getFileName() {
        return fileName;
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

    public String getFileURL() {
        return fileURL;
    }

    public boolean isOnHybridStorage() { return onHybridStorage;}

    public String getLocalStorageRequest() {
        return localStorageRequest;
    }
}
