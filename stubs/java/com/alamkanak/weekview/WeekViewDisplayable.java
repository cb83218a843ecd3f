// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// an item the week view can show, turned into an event when its month is loaded.
package com.alamkanak.weekview;

public interface WeekViewDisplayable<T> {
    WeekViewEvent<T> toWeekViewEvent();
}
