/*
 * Logs startup timings; logElapsed reports the time since the last logRestart, or since the object
 * was first used, and does not move that reference point.
 */
package app.share

import android.os.SystemClock
import android.util.Log

object StartupTracer {
    private const val TAG = "StartupTrace"
    private var lastTimestamp = SystemClock.elapsedRealtime()

    fun logElapsed(message: String) {
        val now = SystemClock.elapsedRealtime()
        val delta = now - lastTimestamp
        Log.d(TAG, "[native +${delta}ms] $message")
    }

    fun logRestart(message: String) {
        lastTimestamp = SystemClock.elapsedRealtime()
        Log.d(TAG, "[native +0ms] $message")
    }
}
