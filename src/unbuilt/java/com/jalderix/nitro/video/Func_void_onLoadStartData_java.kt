/*
 * Adapts a Kotlin lambda to Func_void_onLoadStartData, calling it once per invoke with the same
 * onLoadStartData.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_onLoadStartData_java(private val function: (onLoadStartData) -> Unit): Func_void_onLoadStartData {
  @DoNotStrip
  @Keep
  override fun invoke(data: onLoadStartData) = this.function(data)
}
