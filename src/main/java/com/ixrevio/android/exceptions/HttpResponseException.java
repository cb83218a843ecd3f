/*
 * Checked exception carrying an HTTP status code plus either a cause or a description. Each
 * constructor sets only one of them, so the other getter returns null.
 */
package com.ixrevio.android.exceptions;

public class HttpResponseException extends Exception {
    private final int statusCode;
    private Throwable cause;

    public String getDescription() {
        return description;
    }

    private String description;

    public HttpResponseException(int statusCode, Throwable cause) {
        this.statusCode = statusCode;
        this.cause = cause;
    }

    public HttpResponseException(int statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Overridden because the cause is kept in a local field and not passed to the superclass
     * constructor.
     */
    @Override
    public Throwable getCause() {
        return cause;
    }
}
