/*
 * Works out, from the horizontal scroll origin, which days to draw and the x pixel where the first
 * day column starts, and keeps both as fixed values.
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.List;

class DrawingContext {
    final List<Calendar> dayRange;
    final float startPixel;

    private DrawingContext(List<Calendar> dayRange, float startPixel) {
        this.dayRange = dayRange;
        this.startPixel = startPixel;
    }

    static DrawingContext create(WeekViewConfig config) {
        WeekViewDrawingConfig drawingConfig = config.drawingConfig;
        float totalDayWidth = config.getTotalDayWidth();
        // Offset in days of the first day column relative to the origin
        int dayIndex = ((int) (Math.ceil(drawingConfig.currentOrigin.x / totalDayWidth) * -1.0));
        // In that case -250 + 200 gives -50, so the first column begins 50 pixels left of the time
        // column's right edge.
        float startPixel = drawingConfig.currentOrigin.x + totalDayWidth * dayIndex + drawingConfig.timeColumnWidth;
        List<Calendar> dayRange = DateUtils.getDateRange(dayIndex + 1, dayIndex + config.numberOfVisibleDays + 2);
        return new DrawingContext(dayRange, startPixel);
    }
}
