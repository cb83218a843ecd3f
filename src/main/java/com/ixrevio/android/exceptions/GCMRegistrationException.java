/*
 * Checked exception whose three constructors forward a message and/or cause unchanged to
 * Exception.
 */
package com.ixrevio.android.exceptions;

public class GCMRegistrationException extends Exception {
    public GCMRegistrationException(String message) {
        super(message);
    }

    public GCMRegistrationException(Throwable cause) {
        super(cause);
    }

    public GCMRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
