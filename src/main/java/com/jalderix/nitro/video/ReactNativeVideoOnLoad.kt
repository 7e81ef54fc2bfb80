/*
 * Loads the ReactNativeVideo native library at most once, and logs each attempt and its result.
 */
package com.jalderix.nitro.video

import android.util.Log

class ReactNativeVideoOnLoad {
  companion object {
    private const val TAG = "ReactNativeVideoOnLoad"
    private var didLoad = false
    @JvmStatic
    fun initializeNative() {
      if (didLoad) return
      try {
        Log.i(TAG, "Loading ReactNativeVideo C++ library...")
        System.loadLibrary("ReactNativeVideo")
        Log.i(TAG, "Successfully loaded ReactNativeVideo C++ library!")
        // Set only after loadLibrary returns, so a failed load leaves it false and the next call
        // tries again.
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load ReactNativeVideo C++ library! Is it properly installed and linked? " +
                    "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        // The failure is logged and then rethrown, so callers still see it.
        throw e
      }
    }
  }
}
