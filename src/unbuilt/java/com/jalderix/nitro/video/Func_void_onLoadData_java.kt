package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_onLoadData_java(private val function: (onLoadData) -> Unit): Func_void_onLoadData {
  @DoNotStrip
  @Keep
  override fun invoke(data: onLoadData) = this.function(data)
}
