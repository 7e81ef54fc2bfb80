/*
 * Holds the given array of metadata entries without copying it. Because the field is an Array,
 * equality and hashCode compare the array reference, not its contents.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JavaScript object/struct "TimedMetadata".
 */
@Keep
@DoNotStrip
data class TimedMetadata(
  @Keep @DoNotStrip val metadata: Array<TimedMetadataObject>
) {
  private companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(metadata: Array<TimedMetadataObject>): TimedMetadata {
      return TimedMetadata(metadata)
    }
  }
}
