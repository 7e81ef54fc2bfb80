/*
 * Adapts a Kotlin (Array<String>) -> Unit lambda to Func_void_std__vector_std__string_, so the
 * same array instance reaches the lambda.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_std__vector_std__string__java(private val function: (Array<String>) -> Unit): Func_void_std__vector_std__string_ {
  @DoNotStrip
  @Keep
  override fun invoke(data: Array<String>) = this.function(data)
}
