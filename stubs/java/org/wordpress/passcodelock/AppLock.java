// Stand-in for the PIN lock of org.wordpress.passcodelock (not served): keeps the PIN, salted and hashed with
// SHA-256, in its own SharedPreferences, and asks for it (PasscodeUnlockActivity) when an activity of the app
// is resumed after the app was in the background, or more than TIMEOUT_MS after the app last paused an activity.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class AppLock implements Application.ActivityLifecycleCallbacks {
    static final String PREFS = "passcodelock";
    private static final String KEY_SALT = "salt";
    private static final String KEY_HASH = "hash";
    /** An activity resumed this long after the app's last pause asks for the PIN even without a background. */
    static final long TIMEOUT_MS = 10_000;

    private final Application application;
    private final SharedPreferences prefs;
    /** Activities of the app between onStart and onStop. */
    private final Set<Activity> started = new HashSet<>();
    /** True from the process start, and from each time the app goes to the background, until the PIN is given. */
    private boolean mustUnlock = true;
    private long lastPausedAt;

    AppLock(Application application) {
        this.application = application;
        this.prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void enable() {
        application.registerActivityLifecycleCallbacks(this);
    }

    void disable() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    /** Whether a PIN is set (the lock is on). */
    public boolean isPasswordLocked() {
        return prefs.contains(KEY_HASH);
    }

    /** Sets a new PIN, or with null removes it. Whoever sets it has just typed it: the app stays unlocked. */
    void setPassword(String pin) {
        if (pin == null) {
            prefs.edit().remove(KEY_SALT).remove(KEY_HASH).apply();
            return;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltHex = toHex(salt);
        prefs.edit().putString(KEY_SALT, saltHex).putString(KEY_HASH, hash(saltHex, pin)).apply();
        unlock();
    }

    boolean verifyPassword(String pin) {
        String saltHex = prefs.getString(KEY_SALT, null);
        String stored = prefs.getString(KEY_HASH, null);
        return saltHex != null && stored != null && pin != null
                && MessageDigest.isEqual(stored.getBytes(StandardCharsets.US_ASCII),
                        hash(saltHex, pin).getBytes(StandardCharsets.US_ASCII));
    }

    /** The right PIN was given. */
    void unlock() {
        mustUnlock = false;
        lastPausedAt = SystemClock.elapsedRealtime();
    }

    private static String hash(String saltHex, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(saltHex.getBytes(StandardCharsets.US_ASCII));
            return toHex(digest.digest(pin.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof PasscodeUnlockActivity) {
            return;
        }
        // the screen's content stays hidden until the PIN is given
        View content = activity.getWindow().getDecorView();
        if (isPasswordLocked() && (mustUnlock || SystemClock.elapsedRealtime() - lastPausedAt > TIMEOUT_MS)) {
            mustUnlock = true;
            content.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(activity, PasscodeUnlockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
        } else {
            content.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!(activity instanceof PasscodeUnlockActivity)) {
            lastPausedAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        // A rotation stops and restarts the activity without the app leaving the screen.
        if (started.isEmpty() && !activity.isChangingConfigurations()) {
            mustUnlock = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
