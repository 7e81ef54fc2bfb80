/*
 * Checks that initializeNative, with no native library present, logs at info and then at error
 * with the UnsatisfiedLinkError on each attempt, and tries again instead of remembering the
 * failure.
 */
package com.jalderix.nitro.video

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReactNativeVideoOnLoadTest {
    @Test
    fun missingLibraryIsLoggedAndTriedAgain() {
        repeat(2) {
            try {
                // A successful load throws AssertionError, which the catch does not take, so the
                // test fails.
                ReactNativeVideoOnLoad.initializeNative(); throw AssertionError("loaded")
            } catch (e: UnsatisfiedLinkError) {
            }
        }
        val logs = ShadowLog.getLogsForTag("ReactNativeVideoOnLoad")
        assertEquals(listOf(Log.INFO, Log.ERROR, Log.INFO, Log.ERROR), logs.map { it.type })
        assertTrue(logs.filter { it.type == Log.ERROR }.all { it.throwable is UnsatisfiedLinkError })
    }
}
