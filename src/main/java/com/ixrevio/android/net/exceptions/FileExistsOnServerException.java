package com.ixrevio.android.net.exceptions;

import java.io.IOException;

/**
 * Exception that gets thrown when a file is uploaded to the server but already exists there
 */
public class FileExistsOnServerException extends IOException {
    /**
     * This exception refers to a uniquely identifiable remote object. This is its identifier.
     */
    private long remoteID;

    /**
     * Fixed so serialized instances stay readable while the fields remain unchanged.
     */
    private static final long serialVersionUID = 2415857204097940821L;

    /**
     * @param message  The message through which to indicate what was wrong with the upload
     * @param remoteID A unique identifier for the file on the remote server
     */
    public FileExistsOnServerException(final String message, final long remoteID) {
        super(message);
        // No setter exists, so the ID stays as given at construction.
        this.remoteID = remoteID;
    }

    /*
     * Return the unique ID on the remote server for the uploaded file
     */
    public long getRemoteID() {
        return this.remoteID;
    }
}
