package com.ixrevio.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

/**
 * The system's part of activity results: when an activity finishes, its result goes to the activity that started
 * the request for a result (also when the request was forwarded on with FLAG_ACTIVITY_FORWARD_RESULT).
 */
public final class ResultHost {

    private ResultHost() {
    }

    /** Hands the finished activity's result to the caller, for the request the caller started with this intent. */
    public static void deliver(Activity finished, Activity caller, Intent request) {
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
