// Stand-in for the week-view library (com.alamkanak.weekview), written from its callers:
// told of a tap where no event is, with the tapped day at the tapped hour.
package com.alamkanak.weekview;

import java.util.Calendar;

public interface EmptyViewClickListener {
    void onEmptyViewClicked(Calendar time);
}
