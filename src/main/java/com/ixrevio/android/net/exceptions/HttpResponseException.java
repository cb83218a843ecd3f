package com.ixrevio.android.net.exceptions;

import java.io.IOException;

/**
 * The exception that carries an HTTP response status.
 */
public class HttpResponseException extends IOException {
    private static final long serialVersionUID = 1695353409790862983L;

    private int status;


    /**
     * Constructs a message for the specified HTTP status.
     *
     * @param status The HTTP response status
     * @return A message for the exception class
     */
    private static String getMessageForStatus(final int status) {
        // Unlisted codes keep the bare form: 418 gives "HTTP 418", while 404 gives "HTTP 404 - Not
        // found".
        String message = "HTTP " + status;
        switch (status) {
            case 400:
                message += " - Bad request";
                break;
            case 401:
                message += " - Unauthorized";
                break;
            case 403:
                message += " - Forbidden";
                break;
            case 404:
                message += " - Not found";
                break;
            case 406:
                message += " - Not acceptable";
                break;
            case 500:
                message += " - Internal error";
                break;
            // Any other status gets no suffix.
            default:
        }
        return message;
    }


    /**
     * @param status The HTTP response status
     */
    public HttpResponseException(final int status) {
        // The status is stored apart from the message so callers can branch on the code without
        // parsing text.
        super(getMessageForStatus(status));
        this.status = status;
    }


    /**
     * @param status The HTTP response status
     * @param cause  A reference to the Throwable causing this exception
     */
    public HttpResponseException(final int status, final Throwable cause) {
        super(getMessageForStatus(status), cause);
        this.status = status;
    }


    /**
     * Gets the HTTP status.
     *
     * @return The HTTP status code
     */
    public int getStatus() {
        return this.status;
    }
}
