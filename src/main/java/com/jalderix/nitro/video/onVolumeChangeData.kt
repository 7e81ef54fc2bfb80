/*
 * Immutable payload carrying a volume level and a mute flag; native code builds instances through
 * the static fromCpp factory, which the annotations keep from stripping.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
data class onVolumeChangeData(
  @DoNotStrip @Keep val volume: Double,
  @DoNotStrip @Keep val muted: Boolean
) {
  private companion object {
    /**
     * Called from JNI.
     */
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(volume: Double, muted: Boolean): onVolumeChangeData {
      return onVolumeChangeData(volume, muted)
    }
  }
}
