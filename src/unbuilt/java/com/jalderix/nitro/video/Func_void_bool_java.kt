/*
 * Adapts a Kotlin (Boolean) -> Unit lambda to Func_void_bool, forwarding each value to it as is.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_bool_java(private val function: (Boolean) -> Unit): Func_void_bool {
  @DoNotStrip
  @Keep
  override fun invoke(value: Boolean) = this.function(value)
}
