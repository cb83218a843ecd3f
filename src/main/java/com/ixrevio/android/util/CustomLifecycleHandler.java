package com.ixrevio.android.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered once by the application. It counts the app's started activities, so code without an
 * activity at hand (the push listener) can tell whether the app is in the foreground.
 */
public class CustomLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int startedActivities = 0;

    /**
     * True while at least one of the app's activities is started (visible).
     */
    public static boolean isApplicationInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
