/*
 * Adapts a (Double) -> Unit lambda to Func_void_double; invoke passes the value straight through,
 * NaN included.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_double_java(private val function: (Double) -> Unit): Func_void_double {
  @DoNotStrip
  @Keep
  override fun invoke(value: Double) = this.function(value)
}
