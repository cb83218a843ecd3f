// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// told when the first visible day changes; prevFirstVisibleDay is null the first time.
package com.alamkanak.weekview;

import java.util.Calendar;

public interface ScrollListener {
    void onFirstVisibleDayChanged(Calendar firstVisibleDay, Calendar prevFirstVisibleDay);
}
