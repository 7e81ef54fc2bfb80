/*
 * A React Native view event, emitted as topAnimationFinish, that tells JavaScript an animation on
 * the view identified by viewTag and surfaceId has ended and whether it was cancelled.
 */
package com.airbnb.android.react.lottie

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class AnimationFinishEvent(
    viewTag: Int,
    surfaceId: Int,
    private val cancelled: Boolean
) : Event<AnimationFinishEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = "topAnimationFinish"
    /**
     * JavaScript reads isCancelled to tell an animation that was cancelled from one that ran to
     * completion.
     */
    override fun getEventData(): WritableMap = Arguments.createMap()
        .apply { putBoolean("isCancelled", cancelled) }
    override fun getCoalescingKey(): Short = 0.toShort()
}
