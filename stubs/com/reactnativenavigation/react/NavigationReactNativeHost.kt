/* Stand-in for react-native-navigation's NavigationReactNativeHost (npm only): the navigation library's React Native host. */
package com.reactnativenavigation.react

import android.app.Application
import com.facebook.react.defaults.DefaultReactNativeHost

abstract class NavigationReactNativeHost(application: Application) :
    DefaultReactNativeHost(application)
