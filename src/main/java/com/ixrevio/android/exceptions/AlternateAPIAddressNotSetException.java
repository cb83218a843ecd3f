/*
 * Checked exception whose constructors pass a message, a cause, or both straight to Exception.
 */
package com.ixrevio.android.exceptions;

public class AlternateAPIAddressNotSetException extends Exception {
    public AlternateAPIAddressNotSetException(String message) {
        super(message);
    }

    public AlternateAPIAddressNotSetException(Throwable cause) {
        super(cause);
    }

    public AlternateAPIAddressNotSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
