// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// the days the week view lays out, counted from today.
package com.alamkanak.weekview;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class DateUtils {
    private DateUtils() {
    }

    /** Midnight at the start of the day the given time falls on, in the default time zone. */
    static Calendar dayOf(Calendar time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time.getTimeInMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Days numbered so that day 1 is today (DrawingContext asks for its first column, dayIndex
     * days from today, as dayIndex + 1): the days from start up to, not including, end.
     */
    static List<Calendar> getDateRange(int start, int end) {
        List<Calendar> days = new ArrayList<>();
        for (int number = start; number < end; number++) {
            Calendar day = dayOf(Calendar.getInstance());
            day.add(Calendar.DATE, number - 1);
            days.add(day);
        }
        return days;
    }
}
