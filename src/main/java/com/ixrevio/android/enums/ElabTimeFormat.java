/*
 * Classifies time-format strings as 24-hour or 12-hour and turns each constant back into a
 * pattern. The pattern can be with or without seconds. API-style patterns are recognized when
 * parsing but never produced.
 */
package com.ixrevio.android.enums;

public enum ElabTimeFormat {
    HOURS_24, HOURS_12;

    private static final String TAG = "ElabTimeFormat";
    private static final String TIME_FORMAT_24 = "HH:mm";
    private static final String TIME_FORMAT_12 = "h:mm a";
    private static final String API_TIME_FORMAT_24 = "hh:mm:ss";
    private static final String API_TIME_FORMAT_12 = "hh:mm:ss tt";
    private static final String TIME_FORMAT_24_S = "HH:mm:ss";
    private static final String TIME_FORMAT_12_S = "h:mm:ss a";

    /**
     * Unrecognized strings default to HOURS_24, while null throws NullPointerException.
     */
    public static ElabTimeFormat fromTimeString(String dateString) {
        switch (dateString) {
            case TIME_FORMAT_24:
            case TIME_FORMAT_24_S:
            case API_TIME_FORMAT_24:
                return HOURS_24;
            case TIME_FORMAT_12:
            case TIME_FORMAT_12_S:
            case API_TIME_FORMAT_12:
                return HOURS_12;
            default:
                return HOURS_24;
        }
    }

    /**
     * For example, HOURS_12 with withSeconds true gives "h:mm:ss a", and with false gives "h:mm
     * a".
     */
    public String toTimeStringPattern(boolean withSeconds) {
        switch (this) {
            case HOURS_24:
                return withSeconds ? TIME_FORMAT_24_S: TIME_FORMAT_24;
            case HOURS_12:
                return withSeconds ? TIME_FORMAT_12_S : TIME_FORMAT_12;
        }
        return TIME_FORMAT_24;
    }
}
