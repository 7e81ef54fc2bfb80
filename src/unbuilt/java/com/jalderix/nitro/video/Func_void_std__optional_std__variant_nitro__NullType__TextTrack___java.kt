/*
 * Adapts a Kotlin lambda to Func_void_std__optional_std__variant_nitro__NullType__TextTrack__;
 * invoke hands the track to it as given, and a null track is passed through as null, not checked
 * or replaced.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
internal class Func_void_std__optional_std__variant_nitro__NullType__TextTrack___java(private val function: (Variant_NullType_TextTrack?) -> Unit): Func_void_std__optional_std__variant_nitro__NullType__TextTrack__ {
  @DoNotStrip
  @Keep
  override fun invoke(track: Variant_NullType_TextTrack?) = this.function(track)
}
