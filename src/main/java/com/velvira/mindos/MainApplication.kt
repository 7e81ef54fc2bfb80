/*
 * Configures the React Native host (autolinked packages plus three added by hand, new
 * architecture, Hermes, a bundle path supplied by the update module) and sets up native services
 * at startup. A push-notification event from the TUICore bus relaunches the app. When the event
 * carries matching keys and params, the "ext" string is handed on through a Timer: every 500 ms a
 * task posts to the main thread and checks whether the push module instance exists. Once it does,
 * the module stores the string and the timer is cancelled.
 */
package com.velvira.mindos

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.rive.runtime.kotlin.core.Rive
import base.BaseApplication
import cn.reactnative.modules.update.UpdateContext
import com.selrator.audiorecorderplayer.RNAudioRecorderPlayerPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.nozbe.watermelondb.jsi.WatermelonDBJSIPackage
import com.reactnativenavigation.react.NavigationReactNativeHost
import com.tencent.qcloud.rntimpush.TencentCloudPushModule
import com.tencent.qcloud.tuicore.TUICore
import com.tencent.qcloud.tuicore.interfaces.ITUINotification
import extra.ExtraReactPackage
import java.util.Timer
import java.util.TimerTask

class MainApplication : BaseApplication() {

  /**
   * Developer support is always off here, so the JS bundle comes from getJSBundleFile and never
   * from a dev server.
   */
  override val reactNativeHost: ReactNativeHost =
      object : NavigationReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean {
          return false
        }

        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
                add(ExtraReactPackage())
                add(RNAudioRecorderPlayerPackage())
                add(WatermelonDBJSIPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override val isNewArchEnabled: Boolean = true

        override val isHermesEnabled: Boolean = true

        // The update module chooses the bundle path. If it returns null, React Native loads the
        // bundle packaged in the assets.
        override fun getJSBundleFile(): String? = UpdateContext.getBundleUrl(this@MainApplication)
      }

  private fun relaunchApp() {
    // Returns null when the package has no launcher activity; that case is only logged.
    val intent = getPackageManager().getLaunchIntentForPackage(getPackageName())
    if (intent != null) {
      startActivity(intent)
    } else {
      Log.e("MainApplication", "Failed to get launch intent for package: " + getPackageName())
    }
  }

  private fun forwardExtInfo(extInfo: String?) {
    val handler = Handler(Looper.getMainLooper())
    val timer = Timer()
    // The first check runs after 100 ms, then every 500 ms until a run finds the module and
    // cancels this timer.
    timer.scheduleAtFixedRate(
      PendingExtInfoTask(handler, extInfo, timer),
      100L,
      500L
    )
  }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Display metrics are initialized before any React Native view needs them.
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(applicationContext)
    initRive()
    registerPushListener()
  }

  private fun initRive() {
      try {
          // 手动加载 SO 文件
          System.loadLibrary("rive-android")
          // 初始化 Rive 引擎
          Rive.initializeCppEnvironment()
      } catch (t: Throwable) {
          // 避免 Rive 初始化失败导致整个 App 崩溃
          Log.e("MainApplication", "Failed to initialize Rive manually", t)
      }
  }

  fun registerPushListener() {
      TUICore.registerEvent(
          "TIMPushNotifyEvent",
          "TIMPushNotifyEvent",
          object : ITUINotification {
              override fun onNotifyEvent(
                  key: String?,
                  subKey: String?,
                  param: Map<String, Any>?
              ) {
                  Log.i("MainApplication", "onNotifyEvent key:$key subKey:$subKey")
                  // The relaunch happens for every event, before the keys are checked.
                  relaunchApp()
                  // The ext info is forwarded only when both key and subKey equal the registered
                  // name and params exist.
                  if ("TIMPushNotifyEvent" == key && "TIMPushNotifyEvent" == subKey && param != null) {
                      val extString = param["ext"] as String?
                      Log.i("MainApplication", "extString:$extString")
                      forwardExtInfo(extString)
                  }
              }
          }
      )
  }

  // Retries every 500 ms until the push module exists, then hands it the ext info.
  private class PendingExtInfoTask : TimerTask {
    /**
     * Main-thread handler: the module check runs there, not on the Timer thread.
     */
    private val handler: Handler
    private val extInfo: String?
    private val timer: Timer

    constructor(handler: Handler, extInfo: String?, timer: Timer) {
      this.handler = handler
      this.extInfo = extInfo
      this.timer = timer
    }

    /**
     * Runs on the Timer thread and only posts the real work to the main thread.
     */
    public override fun run() {
      this.handler.post(ExtInfoStoreRunnable(this.extInfo, this.timer))
    }

    private class ExtInfoStoreRunnable : Runnable {
      private val extInfo: String?
      private val timer: Timer

      constructor(extInfo: String?, timer: Timer) {
        this.extInfo = extInfo
        this.timer = timer
      }

      /**
       * If the instance exists, its ext info is stored and the timer is cancelled, which stops
       * later ticks. If not, nothing changes and the next tick tries again. Exceptions are logged
       * without cancelling the timer.
       */
      public override fun run() {
        try {
          Log.i("MainApplication", "Checking instance: " + (TencentCloudPushModule.instance != null))
          val module = TencentCloudPushModule.instance
          if (module != null) {
            module.storeExtInfo(this.extInfo)
            this.timer.cancel()
          }
        } catch (e: Exception) {
          Log.e("MainApplication", e.toString())
        }
      }
    }
  }
}
