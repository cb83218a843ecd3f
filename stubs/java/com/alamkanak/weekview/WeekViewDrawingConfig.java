// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// the sizes in pixels the week view draws with, and how far it is scrolled.
package com.alamkanak.weekview;

import android.graphics.PointF;

class WeekViewDrawingConfig {
    /** Where today at midnight would be drawn, less the time column and the header. */
    final PointF currentOrigin = new PointF();
    float timeColumnWidth;
    float headerHeight;
    float hourHeight;
    float widthPerDay;
}
