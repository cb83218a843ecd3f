// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// holds the listener the week view asks for the events of each month it shows.
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.List;

public final class MonthLoader {
    private MonthLoader() {
    }

    public interface MonthChangeListener<T> {
        /** startDate and endDate are the first and the last day of the month asked for. */
        List<WeekViewDisplayable<T>> onMonthChange(Calendar startDate, Calendar endDate);
    }
}
