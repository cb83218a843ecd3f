package com.ixrevio.android.scanner.components

import android.app.Activity
import android.media.AudioManager

/**
 * The scanner's sound. The app has no sound setting for the scanner and plays no beep, so while
 * the scanner runs the volume keys set the media volume, and close gives them back.
 */
class BeepManager(private val activity: Activity) {

    fun updatePrefs() {
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    fun close() {
        activity.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
    }
}
