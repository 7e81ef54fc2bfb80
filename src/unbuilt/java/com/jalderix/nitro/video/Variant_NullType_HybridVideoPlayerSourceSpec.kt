/*
 * Sealed two-case union holding either a NullType or a HybridVideoPlayerSourceSpec. Values are
 * made through the create overloads and read back through the is, OrNull, getAs or match helpers.
 */
package com.jalderix.nitro.video

import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the variant "NullType | HybridVideoPlayerSourceSpec".
 */
@DoNotStrip
sealed class Variant_NullType_HybridVideoPlayerSourceSpec {

  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_HybridVideoPlayerSourceSpec()
  @DoNotStrip
  data class Second(@DoNotStrip val value: HybridVideoPlayerSourceSpec) : Variant_NullType_HybridVideoPlayerSourceSpec()

  fun isFirst(): Boolean = this is First
  fun isSecond(): Boolean = this is Second

  fun asFirstOrNull(): NullType? = (this as? First)?.value
  fun asSecondOrNull(): HybridVideoPlayerSourceSpec? = (this as? Second)?.value

  /**
   * T is reified, so the cast is checked, and asking for the wrong type throws ClassCastException.
   */
  inline fun <reified T> getAs(): T {
    return when (this) {
      is First -> this.value as T
      is Second -> this.value as T
    }
  }

  /**
   * The when needs no else branch because the sealed class has only these two cases.
   */
  inline fun <R> match(first: (NullType) -> R, second: (HybridVideoPlayerSourceSpec) -> R): R {
    return when (this) {
      is First -> first(value)
      is Second -> second(value)
    }
  }

  companion object {
    /**
     * The overload is chosen by the argument's static type: NullType gives First, a source gives
     * Second.
     */
    @DoNotStrip
    @JvmStatic
    fun create(value: NullType): Variant_NullType_HybridVideoPlayerSourceSpec = First(value)
    @DoNotStrip
    @JvmStatic
    fun create(value: HybridVideoPlayerSourceSpec): Variant_NullType_HybridVideoPlayerSourceSpec = Second(value)
  }
}
