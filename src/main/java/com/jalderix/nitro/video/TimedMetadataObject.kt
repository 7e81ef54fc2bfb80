/*
 * Immutable pair of a metadata value and its identifier, both non-null strings. fromCpp builds one
 * from its arguments in the same order, value first.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JavaScript object/struct "TimedMetadataObject".
 */
@Keep
@DoNotStrip
data class TimedMetadataObject(
  @Keep @DoNotStrip val value: String,
  @Keep @DoNotStrip val identifier: String
) {
  private companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(value: String, identifier: String): TimedMetadataObject {
      return TimedMetadataObject(value, identifier)
    }
  }
}
