// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// one event drawn from startTime to endTime in its colour, its data handed back when it is clicked.
package com.alamkanak.weekview;

import java.util.Calendar;

public class WeekViewEvent<T> {
    final String title;
    final Calendar startTime;
    final Calendar endTime;
    final int color;
    final T data;

    // id, location and allDay are taken as callers pass them; this view does not use them.
    public WeekViewEvent(long id, String title, Calendar startTime, Calendar endTime, String location,
                         int color, boolean allDay, T data) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.color = color;
        this.data = data;
    }
}
