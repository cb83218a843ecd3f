// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// told of a tap on an event, with the event's data and where the event is drawn.
package com.alamkanak.weekview;

import android.graphics.RectF;

public interface EventClickListener<T> {
    void onEventClick(T data, RectF eventRect);
}
