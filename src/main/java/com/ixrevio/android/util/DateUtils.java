/*
 * Converts between date-time strings and java.util.Date or Joda DateTime values. Parsing and
 * formatting of the ISO form is pinned to UTC, while the display helpers first shift the value
 * into the device's default time zone. The two ISO methods share one pattern and build a new
 * SimpleDateFormat on each call, and the display helpers choose a layout from ElabDateFormat or
 * ElabTimeFormat.
 */
package com.ixrevio.android.util;

import android.util.Log;

import com.ixrevio.android.enums.ElabDateFormat;
import com.ixrevio.android.enums.ElabTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;

/**
 * Class that provides utility functions to issue common Date-related operations.
 */
public class DateUtils {

    private static final String TAG = "DateUtils";
    /**
     * The pattern has no fraction or zone part, so text written here is read as UTC only because
     * parseISODateTimeUTC applies the same zone.
     */
    private static final String FORMAT_DATE_TIME_ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss";

    private DateUtils() {
    }

    public static String formatISODateTimeUTC(Date date) {

        final TimeZone utc = TimeZone.getTimeZone("UTC");

        // Locale.US keeps the digits and separators ASCII whatever the device locale is.
        SimpleDateFormat iso8601SdfUTC = new SimpleDateFormat(FORMAT_DATE_TIME_ISO_8601, Locale.US);

        iso8601SdfUTC.setTimeZone(utc);

        return iso8601SdfUTC.format(date);
    }

    public static String getLocalDateStringInPreferredFormat(DateTime dateTime, ElabDateFormat dateFormat) {
        StringBuilder sb = new StringBuilder();
        // The fields are read after converting to the device zone, so the calendar day can differ
        // from the day in dateTime's own zone. Fields are not zero-padded: month 3, day 5 print as
        // "3" and "5".
        DateTime dateTimeFormatted = dateTime.withZone(DateTimeZone.getDefault());
        switch (dateFormat) {
            case YEAR_MONTH_DAY:
                sb.append(dateTimeFormatted.year().get());
                sb.append("-");
                sb.append(dateTimeFormatted.monthOfYear().get());
                sb.append("-");
                sb.append(dateTimeFormatted.dayOfMonth().get());
                break;
            case DAY_MONTH_YEAR:
                sb.append(dateTimeFormatted.dayOfMonth().get());
                sb.append("-");
                sb.append(dateTimeFormatted.monthOfYear().get());
                sb.append("-");
                sb.append(dateTimeFormatted.year().get());
                break;
            case MONTH_DAY_YEAR:
                sb.append(dateTimeFormatted.monthOfYear().get());
                sb.append("-");
                sb.append(dateTimeFormatted.dayOfMonth().get());
                sb.append("-");
                sb.append(dateTimeFormatted.year().get());
                break;
            // Any other constant yields an empty string; a null dateFormat throws
            // NullPointerException at the switch.
            default:
                break;
        }
        return sb.toString();
    }

    public static String getLocalTimeStringInPreferredFormat(DateTime dateTime, ElabTimeFormat timeFormat) {
        DateTime dateTimeFormatted = dateTime.withZone(DateTimeZone.getDefault());
        if (timeFormat == ElabTimeFormat.HOURS_12) {
            return dateTimeFormatted.toString(DateTimeFormat.forPattern("hh:mm a").withLocale(Locale.getDefault()));
        } else if (timeFormat == ElabTimeFormat.HOURS_24) {
            return dateTimeFormatted.toString(DateTimeFormat.forPattern("HH:mm").withLocale(Locale.getDefault()));
        } else {
            // A null or unlisted format returns an empty string instead of throwing.
            return "";
        }
    }

    public static Date parseISODateTimeUTC(String datetimeString) {

        try {
            final TimeZone utc = TimeZone.getTimeZone("UTC");

            SimpleDateFormat iso8601SdfUTC = new SimpleDateFormat(FORMAT_DATE_TIME_ISO_8601);

            iso8601SdfUTC.setTimeZone(utc);

            // parse(String) reads from the start and ignores trailing text, so a
            // fractional-seconds part or a 'Z' after the seconds is dropped.
            return iso8601SdfUTC.parse(datetimeString);
        } catch (ParseException e) {
            Log.e(TAG, "Error occurred while parsing " + datetimeString, e);
        }

        // Reached only after a ParseException has been logged, so callers must handle a null
        // result.
        return null;
    }

    public static String convertUTCDateToLocal(String datetimeString) {

        // Joda parses the ISO text; a value without an offset is taken as UTC.
        DateTime utcDate = new DateTime(datetimeString, ISOChronology.getInstanceUTC());

        // toString gives seconds, milliseconds and offset, e.g. "T10:15:30.000+02:00". Splitting
        // on a literal '.' keeps only "T10:15:30", which drops both the milliseconds and the
        // offset and leaves local wall-clock time.
        return utcDate.toDateTime(DateTimeZone.getDefault()).toString().split(Pattern.quote("."))[0];
    }

    public static String getCurrentDate() {
        DateTime currentDate = new DateTime(DateTimeZone.getDefault());

        // Day first, with " - " between the parts and no zero padding.
        return currentDate.getDayOfMonth() + " - " + currentDate.getMonthOfYear() + " - " + currentDate.getYear();
    }

    public static boolean isBeforeToday(Date date) {
        DateTime dateRequested = new DateTime(date);
        DateTime today = new DateTime();
        // This is midnight at the start of the current day in the default zone. Any moment earlier
        // today is not before it, so only earlier calendar days return true.
        DateTime todayStart = new DateTime(today.year().get(), today.monthOfYear().get(), today.dayOfMonth().get(), 0, 0, 0);

        return dateRequested.isBefore(todayStart.getMillis());
    }
}
