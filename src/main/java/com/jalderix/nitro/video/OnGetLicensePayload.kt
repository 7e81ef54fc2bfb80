/*
 * Immutable value carrying the four strings of a license request. fromCpp builds one, passing its
 * arguments straight through in the same order.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JavaScript object/struct "OnGetLicensePayload".
 */
@Keep
@DoNotStrip
data class OnGetLicensePayload(
  @Keep @DoNotStrip val contentId: String,
  @Keep @DoNotStrip val licenseUrl: String,
  @Keep @DoNotStrip val keyUrl: String,
  @Keep @DoNotStrip val spc: String
) {
  private companion object {
    /**
     * Kept through shrinking under its own name, so it can be looked up by name at runtime.
     */
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(contentId: String, licenseUrl: String, keyUrl: String, spc: String): OnGetLicensePayload {
      return OnGetLicensePayload(contentId, licenseUrl, keyUrl, spc)
    }
  }
}
