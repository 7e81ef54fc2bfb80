/*
 * Checks the menu events' names, targets and empty data.
 */
package com.obvivex

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuEventsTest {
    @Test
    fun menuEventsCarryNameTagSurfaceAndEmptyData() {
        // Arguments are surfaceId, viewTag and position; position does not reach the data.
        val close = CloseMenuEvent(3, 7, 1)
        val open = OpenMenuEvent(4, 8, 2)
        // hasNextKey false means the map is empty.
        assertEquals(listOf("onCloseMenu", 7, 3, false), listOf(close.eventName, close.viewTag, close.surfaceId, close.eventData.keySetIterator().hasNextKey()))
        assertEquals(listOf("onOpenMenu", 8, 4, false), listOf(open.eventName, open.viewTag, open.surfaceId, open.eventData.keySetIterator().hasNextKey()))
    }
}
