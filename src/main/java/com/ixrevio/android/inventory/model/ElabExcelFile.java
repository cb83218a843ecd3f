/*
 * Adds a preview URL to ElabFile through the five-argument parent constructor, so onHybridStorage
 * stays false; the constructor turns a null preview into an empty string, but setPreviewURL stores
 * whatever it is given.
 */
package com.ixrevio.android.inventory.model;

public class ElabExcelFile extends ElabFile {

    private String previewURL;

    public ElabExcelFile(String fileName, int expJournalID, int experimentID, int experimentFileID, String fileURL, String previewURL) {

        super(fileName, expJournalID, experimentID, experimentFileID, fileURL);
        this.previewURL = previewURL == null ? "" : previewURL;
    }


    public void setPreviewURL(String previewURL) {
        this.previewURL = previewURL;
    }

    public String getPreviewUrl() {
        return previewURL;
    }

}
