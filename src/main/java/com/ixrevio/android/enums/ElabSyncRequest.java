/*
 * Converts between sync scope names and constants. Parsing is strict: an unknown name throws
 * instead of falling back.
 */
package com.ixrevio.android.enums;

import java.util.ArrayList;

public enum ElabSyncRequest {
    NOTES, NOTIFICATIONS, PICTURES, PROTOCOLS, USERSETTINGS;

    /**
     * Matching is exact and case-sensitive, so "notes" throws IllegalArgumentException. A null
     * argument throws NullPointerException from the switch.
     */
    public static ElabSyncRequest fromString(String s) {
        switch (s) {
            case "NOTES":
                return NOTES;
            case "PICTURES":
                return PICTURES;
            case "PROTOCOLS":
                return PROTOCOLS;
            case "NOTIFICATIONS":
                return NOTIFICATIONS;
            case "USERSETTINGS":
                return USERSETTINGS;
            default:
                throw new IllegalArgumentException("Invalid scope specified");
        }
    }

    /**
     * Input order and duplicates are kept, and an empty array gives an empty list. One invalid
     * entry throws out of the whole call, so no partial list is returned.
     */
    public static ArrayList<ElabSyncRequest> fromStringArray(String[] s) {
        ArrayList<ElabSyncRequest> result = new ArrayList<>();
        for (String s1 : s) {
            result.add(fromString(s1));
        }
        return result;
    }

    @Override
    public String toString() {
        // Each name equals the constant's identifier, so fromString(x.toString()) returns x.
        switch (this) {
            case NOTES:
                return "NOTES";
            case PICTURES:
                return "PICTURES";
            case PROTOCOLS:
                return "PROTOCOLS";
            case NOTIFICATIONS:
                return "NOTIFICATIONS";
            case USERSETTINGS:
                return "USERSETTINGS";
        }
        return "";
    }
}
