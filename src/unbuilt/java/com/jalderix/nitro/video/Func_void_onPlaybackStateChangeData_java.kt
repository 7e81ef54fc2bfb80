/*
 * Adapts a Kotlin lambda to Func_void_onPlaybackStateChangeData so callers holding the interface
 * reach the lambda; invoke forwards each value unchanged.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_onPlaybackStateChangeData_java(private val function: (onPlaybackStateChangeData) -> Unit): Func_void_onPlaybackStateChangeData {
  @DoNotStrip
  @Keep
  override fun invoke(data: onPlaybackStateChangeData) = this.function(data)
}
