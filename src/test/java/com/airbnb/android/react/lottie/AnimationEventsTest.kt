/*
 * Checks the Lottie finish and failure events: their names, target view and surface, and the data
 * that JS receives.
 */
package com.airbnb.android.react.lottie

import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnimationEventsTest {
    /** What React Native's dispatcher reads; protected in Kotlin, so reached as the dispatcher does, from outside. */
    private fun data(event: Any) =
        event.javaClass.getDeclaredMethod("getEventData").apply { isAccessible = true }.invoke(event) as WritableMap

    @Test
    fun eventsCarryNameTagSurfaceAndData() {
        // Named arguments, so a swapped tag and surface would show: 7 and 3 must come back as
        // viewTag and surfaceId.
        val finish = AnimationFinishEvent(viewTag = 7, surfaceId = 3, cancelled = true)
        val failure = AnimationFailureEvent(viewTag = 8, surfaceId = 4, error = IllegalStateException("bad json"))
        assertEquals(listOf("topAnimationFinish", 7, 3), listOf(finish.eventName, finish.viewTag, finish.surfaceId))
        assertEquals(listOf("topAnimationFailure", 8, 4), listOf(failure.eventName, failure.viewTag, failure.surfaceId))
        // cancelled reaches JS as isCancelled, and the failure's message as error.
        assertEquals(true, data(finish).getBoolean("isCancelled"))
        assertEquals("bad json", data(failure).getString("error"))
    }
}
