/*
 * Adapts a Kotlin lambda to Func_void_onVolumeChangeData; invoke passes each onVolumeChangeData to
 * the lambda unchanged.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_onVolumeChangeData_java(private val function: (onVolumeChangeData) -> Unit): Func_void_onVolumeChangeData {
  @DoNotStrip
  @Keep
  override fun invoke(data: onVolumeChangeData) = this.function(data)
}
