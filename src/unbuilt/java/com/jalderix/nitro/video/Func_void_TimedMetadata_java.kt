/*
 * Wraps a Kotlin lambda as a Func_void_TimedMetadata, and invoke passes each value to it
 * unchanged.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_TimedMetadata_java(private val function: (TimedMetadata) -> Unit): Func_void_TimedMetadata {
  @DoNotStrip
  @Keep
  override fun invoke(data: TimedMetadata) = this.function(data)
}
