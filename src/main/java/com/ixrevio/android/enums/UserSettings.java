/*
 * Maps case-sensitive setting keys to constants. Any unmatched non-null key becomes UNKNOWN
 * instead of raising an exception, so unexpected keys pass through parsing without failing.
 */
package com.ixrevio.android.enums;

public enum UserSettings {
    PRIMARY_GROUP_ID, PRIMARY_SUBGROUP_ID, DATE_FORMAT, TIME_FORMAT, UNKNOWN;

    public static UserSettings fromString(String s) {
        switch (s) {
            case "primaryGroupID":
                return PRIMARY_GROUP_ID;
            case "primarySubGroupID":
                return PRIMARY_SUBGROUP_ID;
            case "DateFormat":
                return DATE_FORMAT;
            case "TimeFormat":
                return TIME_FORMAT;
            default:
                return UNKNOWN;
        }
    }
}
