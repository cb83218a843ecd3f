/*
 * Maps date-format strings to one of three day/month/year orders and back to concrete patterns.
 * Parsing is lenient: unrecognized strings become YEAR_MONTH_DAY. Each constant can then produce
 * either a Java-style pattern with lowercase day and year letters or an all-uppercase
 * JavaScript-style pattern.
 */
package com.ixrevio.android.enums;

public enum ElabDateFormat {
    YEAR_MONTH_DAY,
    DAY_MONTH_YEAR,
    MONTH_DAY_YEAR;

    private static final String TAG = "ElabDateFormat";
    private static final String YMD = "yyyy-MM-dd";
    private static final String DMY = "dd-MM-yyyy";
    private static final String MDY = "MM-dd-yyyy";
    private static final String JAVASCRIPT_YMD = "YYYY-MM-DD";
    private static final String JAVASCRIPT_DMY = "DD-MM-YYYY";
    private static final String JAVASCRIPT_MDY = "MM-DD-YYYY";

    /**
     * Matching is exact and case-sensitive, and a null argument throws NullPointerException from
     * the switch. For example, "dd-mm-yy" gives DAY_MONTH_YEAR, whose toDateStringPattern() is
     * "dd-MM-yyyy".
     */
    public static ElabDateFormat fromDateString(String dateString) {
        switch (dateString) {
            case "yyyy-MM-dd":
            case "yy-mm-dd":
                return YEAR_MONTH_DAY;
            case "dd-MM-yyyy":
            case "dd-mm-yy":
                return DAY_MONTH_YEAR;
            case "MM-dd-yyyy":
            case "mm/dd/yy":
                return MONTH_DAY_YEAR;
            default:
                return YEAR_MONTH_DAY;
        }
    }

    public String toJavascriptDateStringPattern() {
        switch (this) {
            case YEAR_MONTH_DAY:
                return JAVASCRIPT_YMD;
            case DAY_MONTH_YEAR:
                return JAVASCRIPT_DMY;
            case MONTH_DAY_YEAR:
                return JAVASCRIPT_MDY;
        }
        // This return is needed for compilation; it is not reached for the three current
        // constants.
        return JAVASCRIPT_YMD;
    }

    public String toDateStringPattern() {
        switch (this) {
            case YEAR_MONTH_DAY:
                return YMD;
            case DAY_MONTH_YEAR:
                return DMY;
            case MONTH_DAY_YEAR:
                return MDY;
        }
        return YMD;
    }
}
