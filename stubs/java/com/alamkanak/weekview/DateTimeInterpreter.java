// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// gives the labels of the day columns and of the hours.
package com.alamkanak.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {
    String interpretDate(Calendar date);

    String interpretTime(int hour);
}
