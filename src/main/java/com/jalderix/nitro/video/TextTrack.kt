/*
 * Immutable description of one text track: a string id and label, a language that may be null, and
 * whether it is selected. fromCpp passes its four arguments straight through.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JavaScript object/struct "TextTrack".
 */
@Keep
@DoNotStrip
data class TextTrack(
  @Keep @DoNotStrip val id: String,
  @Keep @DoNotStrip val label: String,
  @Keep @DoNotStrip val language: String?,
  /**
   * Is the Text Track currently selected to be displayed / shown?
   */
  @Keep @DoNotStrip val selected: Boolean
) {
  private companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(id: String, label: String, language: String?, selected: Boolean): TextTrack {
      return TextTrack(id, label, language, selected)
    }
  }
}
