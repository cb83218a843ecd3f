/*
 * Converts between lowercase protocol scope strings and constants. toString and fromString are
 * inverses of each other.
 */
package com.ixrevio.android.enums;

public enum ProtocolScope {
    USER, GROUP, PUBLIC;

    public static ProtocolScope fromString(String s) {
        // Only exact lowercase input matches, so "User" throws IllegalArgumentException, and null
        // throws NullPointerException.
        switch (s) {
            case "user":
                return USER;
            case "group":
                return GROUP;
            case "public":
                return PUBLIC;
            default:
                throw new IllegalArgumentException("Invalid scope specified");
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case USER:
                return "user";
            case GROUP:
                return "group";
            case PUBLIC:
                return "public";
            // This branch is not reached for the three current constants.
            default:
                return "";
        }
    }
}
