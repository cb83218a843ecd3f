// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// a view of numberOfVisibleDays day columns (today first) by 24 hours. It asks the month-change
// listener for the events of each month it shows, draws them with the interpreter's labels,
// turns a tap into an event click or an empty-slot click and a move into scrolling.
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeekView<T> extends View {
    private final WeekViewConfig config = new WeekViewConfig();
    private final WeekViewDrawingConfig drawing = config.drawingConfig;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    /** Events by month (year * 12 + month), each month loaded once until notifyDataSetChanged. */
    private final Map<Integer, List<WeekViewEvent<T>>> monthEvents = new HashMap<>();
    private MonthLoader.MonthChangeListener<T> monthChangeListener;
    private EventClickListener<T> eventClickListener;
    private EmptyViewClickListener emptyViewClickListener;
    private ScrollListener scrollListener;
    private DateTimeInterpreter dateTimeInterpreter;
    private Calendar firstVisibleDay;
    /** A day asked for before the view had its width. */
    private Calendar pendingDate;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawing.timeColumnWidth = dip(64);
        drawing.headerHeight = dip(32);
        drawing.hourHeight = dip(48);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                drawing.currentOrigin.x -= distanceX;
                drawing.currentOrigin.y -= distanceY;
                scrolled();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnEventClickListener(EventClickListener<T> listener) {
        eventClickListener = listener;
    }

    public void setMonthChangeListener(MonthLoader.MonthChangeListener<T> listener) {
        monthChangeListener = listener;
        notifyDataSetChanged();
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        emptyViewClickListener = listener;
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        dateTimeInterpreter = interpreter;
        invalidate();
    }

    /** Scrolls so that the given day is the first visible day. */
    public void goToDate(Calendar date) {
        if (config.getTotalDayWidth() == 0) {
            pendingDate = date;
            return;
        }
        drawing.currentOrigin.x = -daysFromToday(date) * config.getTotalDayWidth();
        scrolled();
    }

    /** Scrolls so that the given hour is at the top, as far as the 24 hours reach. */
    public void goToHour(int hour) {
        drawing.currentOrigin.y = -hour * drawing.hourHeight;
        scrolled();
    }

    /** Drops the loaded events, so that the months shown are asked for again. */
    public void notifyDataSetChanged() {
        monthEvents.clear();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float days = config.getTotalDayWidth() == 0 ? 0 : drawing.currentOrigin.x / config.getTotalDayWidth();
        drawing.widthPerDay = (w - drawing.timeColumnWidth) / config.numberOfVisibleDays;
        drawing.currentOrigin.x = days * config.getTotalDayWidth();
        if (pendingDate != null) {
            Calendar date = pendingDate;
            pendingDate = null;
            goToDate(date);
        } else {
            scrolled();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DrawingContext context = DrawingContext.create(config);
        List<WeekViewEvent<T>> events = events(context.dayRange);
        float dayWidth = config.getTotalDayWidth();
        float top = drawing.currentOrigin.y + drawing.headerHeight;
        float pad = dip(4);

        // The grid and the events, right of the time column and below the header.
        canvas.save();
        canvas.clipRect(drawing.timeColumnWidth, drawing.headerHeight, getWidth(), getHeight());
        paint.setColor(Color.LTGRAY);
        for (int hour = 0; hour <= 24; hour++) {
            float y = top + hour * drawing.hourHeight;
            canvas.drawLine(drawing.timeColumnWidth, y, getWidth(), y, paint);
        }
        for (int i = 0; i < context.dayRange.size(); i++) {
            float left = context.startPixel + i * dayWidth;
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, drawing.headerHeight, left, getHeight(), paint);
            for (WeekViewEvent<T> event : events) {
                RectF rect = rectOf(event, context.dayRange.get(i), left);
                if (rect == null) {
                    continue;
                }
                paint.setColor(event.color);
                canvas.drawRect(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1, paint);
                if (event.title != null) {
                    canvas.save();
                    canvas.clipRect(rect);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(event.title, rect.left + pad, rect.top + pad + paint.getTextSize(), paint);
                    canvas.restore();
                }
            }
        }
        canvas.restore();

        // The labels: hours in the time column, dates in the header.
        paint.setColor(Color.DKGRAY);
        for (int hour = 0; hour < 24; hour++) {
            float y = top + hour * drawing.hourHeight;
            if (y >= drawing.headerHeight) {
                canvas.drawText(dateTimeInterpreter.interpretTime(hour), pad, y + paint.getTextSize(), paint);
            }
        }
        canvas.save();
        canvas.clipRect(drawing.timeColumnWidth, 0, getWidth(), drawing.headerHeight);
        for (int i = 0; i < context.dayRange.size(); i++) {
            canvas.drawText(dateTimeInterpreter.interpretDate(context.dayRange.get(i)),
                    context.startPixel + i * dayWidth + pad, drawing.headerHeight - pad - paint.descent(), paint);
        }
        canvas.restore();
    }

    private void tap(float x, float y) {
        if (x < drawing.timeColumnWidth || y < drawing.headerHeight) {
            return;
        }
        DrawingContext context = DrawingContext.create(config);
        // startPixel is at most the time column's width, so the column is 0 to numberOfVisibleDays.
        int column = (int) ((x - context.startPixel) / config.getTotalDayWidth());
        Calendar day = context.dayRange.get(column);
        float left = context.startPixel + column * config.getTotalDayWidth();
        List<WeekViewEvent<T>> events = events(context.dayRange);
        // The last event drawn is on top.
        for (int i = events.size() - 1; i >= 0; i--) {
            RectF rect = rectOf(events.get(i), day, left);
            if (rect != null && rect.contains(x, y)) {
                if (eventClickListener != null) {
                    eventClickListener.onEventClick(events.get(i).data, rect);
                }
                return;
            }
        }
        int hour = (int) ((y - drawing.currentOrigin.y - drawing.headerHeight) / drawing.hourHeight);
        if (emptyViewClickListener != null && hour < 24) {
            Calendar time = (Calendar) day.clone();
            time.set(Calendar.HOUR_OF_DAY, hour);
            emptyViewClickListener.onEmptyViewClicked(time);
        }
    }

    /** Keeps the 24 hours in reach, redraws and tells the scroll listener of a new first day. */
    private void scrolled() {
        float lowest = Math.min(0, getHeight() - drawing.headerHeight - 24 * drawing.hourHeight);
        drawing.currentOrigin.y = Math.max(lowest, Math.min(0, drawing.currentOrigin.y));
        invalidate();
        if (config.getTotalDayWidth() == 0) {
            return;
        }
        Calendar first = DrawingContext.create(config).dayRange.get(0);
        if (firstVisibleDay == null || first.getTimeInMillis() != firstVisibleDay.getTimeInMillis()) {
            Calendar previous = firstVisibleDay;
            firstVisibleDay = first;
            if (scrollListener != null) {
                scrollListener.onFirstVisibleDayChanged(first, previous);
            }
        }
    }

    /** The events of the months the given days fall in, loaded from the listener when not yet. */
    private List<WeekViewEvent<T>> events(List<Calendar> days) {
        List<WeekViewEvent<T>> events = new ArrayList<>();
        List<Integer> months = new ArrayList<>();
        for (Calendar day : days) {
            Integer month = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
            if (months.contains(month)) {
                continue;
            }
            months.add(month);
            if (!monthEvents.containsKey(month)) {
                monthEvents.put(month, loadMonth(day));
            }
            events.addAll(monthEvents.get(month));
        }
        return events;
    }

    private List<WeekViewEvent<T>> loadMonth(Calendar day) {
        List<WeekViewEvent<T>> events = new ArrayList<>();
        if (monthChangeListener == null) {
            return events;
        }
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        Calendar end = (Calendar) day.clone();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        for (WeekViewDisplayable<T> item : monthChangeListener.onMonthChange(start, end)) {
            events.add(item.toWeekViewEvent());
        }
        return events;
    }

    /** The part of the event on the given day, in the column starting at left; null if none. */
    private RectF rectOf(WeekViewEvent<T> event, Calendar day, float left) {
        Calendar nextDay = (Calendar) day.clone();
        nextDay.add(Calendar.DATE, 1);
        if (!event.startTime.before(nextDay) || !event.endTime.after(day)) {
            return null;
        }
        float from = event.startTime.after(day) ? hourOf(event.startTime, day) : 0;
        float to = event.endTime.before(nextDay) ? hourOf(event.endTime, day) : 24;
        float top = drawing.currentOrigin.y + drawing.headerHeight;
        return new RectF(left, top + from * drawing.hourHeight,
                left + config.getTotalDayWidth(), top + to * drawing.hourHeight);
    }

    /** The time of day, in hours, at which the given time falls in the given day's time zone. */
    private static float hourOf(Calendar time, Calendar day) {
        Calendar local = (Calendar) day.clone();
        local.setTimeInMillis(time.getTimeInMillis());
        return local.get(Calendar.HOUR_OF_DAY) + local.get(Calendar.MINUTE) / 60f;
    }

    private static long daysFromToday(Calendar date) {
        long millis = DateUtils.dayOf(date).getTimeInMillis() - DateUtils.dayOf(Calendar.getInstance()).getTimeInMillis();
        return Math.round(millis / 86400000.0);
    }

    private float dip(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
