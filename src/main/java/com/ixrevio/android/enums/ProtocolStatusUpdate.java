/*
 * Maps numeric status codes "0", "1" and "2" to update kinds. Any other non-null string, such as
 * "3" or " 1", becomes UNKNOWN rather than throwing.
 */
package com.ixrevio.android.enums;

public enum ProtocolStatusUpdate {
    UPDATED, VISIBILITY_CHANGED, DELETED, UNKNOWN;

    public static ProtocolStatusUpdate fromString(String s) {
        switch (s) {
            case "0":
                return UPDATED;
            case "1":
                return VISIBILITY_CHANGED;
            case "2":
                return DELETED;
            default:
                return UNKNOWN;
        }
    }
}
