/*
 * Small serializable record of a note image: a local picture ID, its URI, and a remote image ID.
 */
package com.ixrevio.android.inventory.model;

import java.io.Serializable;

public class NoteImageShort implements Serializable {

    private long pictureID;
    private String pictureURI;
    /**
     * Stays -1 when the two-argument constructor is used, so -1 marks an image that was given no
     * remote ID.
     */
    private int remoteNoteImageID = -1;

    public NoteImageShort(final long pictureID, final String pictureURI) {
        this.pictureID = pictureID;
        this.pictureURI = pictureURI;
    }

    public NoteImageShort(final long pictureID, final String pictureURI, final int remoteNoteImageID) {
        this.pictureID = pictureID;
        this.pictureURI = pictureURI;
        this.remoteNoteImageID = remoteNoteImageID;
    }

    public long getPictureID() {
        return pictureID;
    }

    public String getPictureURI() {
        return pictureURI;
    }

    public int getRemoteNoteImageID() {
        return remoteNoteImageID;
    }
}
