/*
 * A React Native view event, emitted as topAnimationFailure, that carries the Throwable's message
 * to JavaScript under the key error for the view identified by viewTag and surfaceId.
 */
package com.airbnb.android.react.lottie

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class AnimationFailureEvent(
   viewTag: Int,
   surfaceId: Int,
   private val error: Throwable
) : Event<AnimationFailureEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = "topAnimationFailure"
  /**
   * If the Throwable has no message, error is written as a null string rather than being left out.
   */
  override fun getEventData(): WritableMap = Arguments.createMap()
     .apply { putString("error", error.message) }
  override fun getCoalescingKey() = 0.toShort()
}
