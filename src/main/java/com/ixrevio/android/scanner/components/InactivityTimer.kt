package com.ixrevio.android.scanner.components

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Closes the scanner screen after five minutes without a scan while it is in front.
 */
class InactivityTimer(private val activity: Activity) {

    private val handler = Handler(Looper.getMainLooper())
    private val finish = Runnable { activity.finish() }

    /** A scan: the five minutes start again. */
    fun onActivity() {
        handler.removeCallbacks(finish)
        handler.postDelayed(finish, INACTIVITY_DELAY_MS)
    }

    fun onResume() {
        onActivity()
    }

    fun onPause() {
        handler.removeCallbacks(finish)
    }

    fun shutdown() {
        handler.removeCallbacks(finish)
    }

    companion object {
        private const val INACTIVITY_DELAY_MS = 5 * 60 * 1000L
    }
}
