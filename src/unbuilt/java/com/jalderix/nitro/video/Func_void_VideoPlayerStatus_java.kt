/*
 * Adapts a Kotlin lambda to Func_void_VideoPlayerStatus; invoke calls the lambda with the given
 * status and does nothing else.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_VideoPlayerStatus_java(private val function: (VideoPlayerStatus) -> Unit): Func_void_VideoPlayerStatus {
  @DoNotStrip
  @Keep
  override fun invoke(status: VideoPlayerStatus) = this.function(status)
}
