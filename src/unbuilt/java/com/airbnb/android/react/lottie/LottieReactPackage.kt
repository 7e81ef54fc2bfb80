/*
 * Registers the Lottie animation view manager with React Native and contributes no native modules,
 * so the package only adds a view type.
 */
package com.airbnb.android.react.lottie

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class LottieReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<NativeModule>()
    override fun createViewManagers(reactContext: ReactApplicationContext) = listOf(LottieAnimationViewManager())
}
