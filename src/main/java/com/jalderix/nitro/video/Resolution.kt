/*
 * Immutable width and height pair, both Double. fromCpp builds one from the two values in the same
 * order.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JavaScript object/struct "Resolution".
 */
@Keep
@DoNotStrip
data class Resolution(
  @Keep @DoNotStrip val width: Double,
  @Keep @DoNotStrip val height: Double
) {
  private companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(width: Double, height: Double): Resolution {
      return Resolution(width, height)
    }
  }
}
