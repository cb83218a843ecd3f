package com.ixrevio.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The system's part when a screen is covered by one it started and comes back once that one is gone, which
 * Robolectric leaves to its host: the covered activity is paused and stopped, then restarted and resumed.
 */
public final class Foreground {

    private Foreground() {
    }

    /** Another screen covers the activity: pause, stop. */
    public static void leave(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        ReflectionHelpers.callInstanceMethod(activity, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "covered"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen above is gone: restart, start, resume. */
    public static void back(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity, "performRestart", ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "uncovered"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
