// Stand-in for org.wordpress.passcodelock.AppLockManager (the PIN app-lock library, not served), with the members
// this app calls: getInstance(), enableDefaultAppLockIfAvailable(Application), isAppLockFeatureEnabled(),
// getCurrentAppLock().
package org.wordpress.passcodelock;

import android.app.Application;

/** Holds the app's one {@link AppLock}. */
public class AppLockManager {
    private static AppLockManager instance;

    private AppLock currentAppLock;

    public static synchronized AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    /**
     * Puts the PIN lock on every activity of the application. A PIN lock is available on every API level, so this
     * always enables it. Called again with another Application, it moves the lock to that one.
     */
    public void enableDefaultAppLockIfAvailable(Application application) {
        if (currentAppLock != null) {
            currentAppLock.disable();
        }
        currentAppLock = new AppLock(application);
        currentAppLock.enable();
    }

    public boolean isAppLockFeatureEnabled() {
        return currentAppLock != null;
    }

    public AppLock getCurrentAppLock() {
        return currentAppLock;
    }
}
