// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// what the week view shows: how many days, drawn with drawingConfig.
package com.alamkanak.weekview;

class WeekViewConfig {
    final WeekViewDrawingConfig drawingConfig = new WeekViewDrawingConfig();
    int numberOfVisibleDays = 7;

    float getTotalDayWidth() {
        return drawingConfig.widthPerDay;
    }
}
