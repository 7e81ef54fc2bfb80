/* Stand-in for React Native's ReactApplication (the host's API): the application that owns the React Native host. */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}
