/*
 * A started service that passes live-chat notification actions to JavaScript. onCreate takes the
 * device event emitter from the React context, when one is running. Each onStartCommand may
 * build a LiveChatNotifier from a "state" extra and then emits a "type" event named after the
 * intent action.
 */
package com.velvira.mindos.rn.livechat

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.livechat.notify.LiveChatNotifier
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.velvira.mindos.MainApplication

class LiveChatService : Service() {

    private var eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null
    private var chatSession: LiveChatNotifier? = null

    override fun onCreate() {
        super.onCreate()
        // 初始化事件发射器。
        // Before React has started, as on a sticky restart, there is no context and no emitter.
        val reactContext: ReactContext? = (applicationContext as MainApplication).reactNativeHost
            .reactInstanceManager.currentReactContext
        eventEmitter = reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    fun startChat(state: String) {
        // Each call replaces chatSession with a new notifier, so this service no longer holds the
        // previous one.
        chatSession = LiveChatNotifier(this)
        chatSession?.updateState(state)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }
        val state = intent.getStringExtra("state")
        if (state != null) {
            startChat(state)
        }
        // Only the actions close and mic are forwarded; any other action emits nothing.
        when (intent.action) {
            "close" ->
                eventEmitter?.emit("type", "close")
        }
        when (intent.action) {
            "mic" ->
                eventEmitter?.emit("type", "mic")
        }
        // START_STICKY lets the system restart the service with a null intent, which the early
        // return above handles.
        return START_STICKY
    }
}
