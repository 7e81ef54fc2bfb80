/*
 * Hosts the React Native navigation UI and locks it to portrait with an edge-to-edge window.
 * onCreate initializes the boot splash before the superclass and records startup timings around
 * both steps. It then requests the push token asynchronously and registers the WeChat API. Share
 * intents are handled in two ways: a launch intent is handled after a short delay, and later
 * intents arrive through onNewIntent.
 */
package com.velvira.mindos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.velvira.mindos.rn.wechat.WechatShareModule
import com.reactnativenavigation.NavigationActivity
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zoontek.rnbootsplash.RNBootSplash
import share.AppStyles
import app.share.ShareIntentHandler
import app.share.SoftInputMode
import app.share.StartupTracer
import app.util.Logger

class MainActivity : NavigationActivity() {
   /**
    * Registered as a field initializer because activity-result launchers must be registered before
    * the activity reaches STARTED.
    */
   private val permissionLauncher = registerForActivityResult(
       ActivityResultContracts.RequestPermission()
   ) { isGranted ->
       onPermissionResult(isGranted)
   }

   override fun onNewIntent(intent: Intent) {
       super.onNewIntent(intent)
       // Handled before setIntent so the share handler sees the new intent. setIntent then makes
       // later getIntent calls, including the delayed handleLaunchIntent, return the newest
       // intent.
       ShareIntentHandler.handleShareIntent(intent, this)
       setIntent(intent)
   }

   override fun onResume() {
       super.onResume()
       // Portrait and the soft-input mode are reapplied on every resume, not only at creation.
       requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
       SoftInputMode.applySoftInputMode(this)
   }

   override fun setRequestedOrientation(requestedOrientation: Int) {
       // Ignores the requested value and always applies portrait, so no caller can rotate this
       // activity.
       super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
   }

   override fun onCreate(savedInstanceState: Bundle?) {
       requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
       StartupTracer.logRestart("MainActivity.onCreate begin")
       // The boot splash is set up before super.onCreate so its theme is in place when the
       // superclass builds the UI.
       RNBootSplash.init(this, AppStyles.bootTheme)
       StartupTracer.logElapsed("RNBootSplash.init finished")
       // Passes null instead of savedInstanceState, so restored state never reaches the superclass
       // and its screens start fresh.
       super.onCreate(null)
       StartupTracer.logElapsed("super.onCreate finished")
       SoftInputMode.applySoftInputMode(this)
       immersive()
       this.fetchPushToken()
       // 延迟处理 share extension 启动意图
       Handler(Looper.getMainLooper()).postDelayed({
           handleLaunchIntent(this)
       }, 300)
       this.registerWeChat()
   }

   private fun fetchPushToken() {
       FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
           onTokenFetched(task)
       }
   }

   private fun registerWeChat() {
       WechatShareModule.api = WXAPIFactory.createWXAPI(
           this,
           WechatShareModule.appId,
           true
       )
       // The app id is registered on the API object just created. A null api skips this step
       // quietly.
       WechatShareModule.api?.registerApp(WechatShareModule.appId)

       val wechatRefreshReceiver = WechatRefreshReceiver()
       // The overload with an export flag exists from API 33 (TIRAMISU); older versions use the
       // two-argument form.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
           registerReceiver(
               wechatRefreshReceiver,
               IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
               RECEIVER_EXPORTED,
           )
       } else {
           registerReceiver(
               wechatRefreshReceiver,
               IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
           )
       }
   }

   class WechatRefreshReceiver : BroadcastReceiver() {
       /**
        * Re-registers the shared WeChat API with the app id whenever the refresh broadcast
        * arrives. Nothing happens if the API has not been created yet.
        */
       override fun onReceive(context: Context?, intent: Intent?) {
           WechatShareModule.api?.registerApp(WechatShareModule.appId)
       }
   }

   private fun immersive() {
       // Lets content draw behind the status and navigation bars.
       WindowCompat.setDecorFitsSystemWindows(window, false)
       window.setStatusBarColor(Color.TRANSPARENT)
       val windowInsetsController = WindowCompat.getInsetsController(
           window,
           window.decorView
       )
       // A light appearance gives dark bar icons over the transparent backgrounds.
       windowInsetsController.setAppearanceLightStatusBars(true)
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
           // From Q on, contrast enforcement is turned off so the system adds no scrim and the
           // navigation bar stays transparent.
           window.setNavigationBarContrastEnforced(false)
       }
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           window.setNavigationBarColor(Color.TRANSPARENT)
       } else {
           // Before O the navigation bar is painted black instead of transparent.
           window.setNavigationBarColor(Color.BLACK)
       }
       windowInsetsController.setAppearanceLightNavigationBars(true)
   }

   companion object {
       private fun handleLaunchIntent(mainActivity: MainActivity) {
           ShareIntentHandler.handleShareIntent(mainActivity.intent, mainActivity)
       }

       private fun onPermissionResult(isGranted: Boolean) {}

       private fun onTokenFetched(task: Task<String?>) {
           // A failed token request is dropped silently. On success the token goes only to the
           // verbose log.
           if (!task.isSuccessful) {
               return
           }
           Logger.logVerbose(task.result as String)
       }
   }
}
