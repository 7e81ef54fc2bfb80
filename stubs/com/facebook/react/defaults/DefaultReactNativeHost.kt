/* Stand-in for React Native's DefaultReactNativeHost: the architecture and engine flags. */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) :
    ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false

  open val isHermesEnabled: Boolean = true
}
