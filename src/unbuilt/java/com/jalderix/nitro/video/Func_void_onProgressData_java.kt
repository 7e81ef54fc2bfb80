/*
 * Adapts a Kotlin lambda to Func_void_onProgressData; invoke calls it with each onProgressData
 * exactly as received.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_onProgressData_java(private val function: (onProgressData) -> Unit): Func_void_onProgressData {
  @DoNotStrip
  @Keep
  override fun invoke(data: onProgressData) = this.function(data)
}
