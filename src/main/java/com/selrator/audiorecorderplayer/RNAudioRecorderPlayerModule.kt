/*
 * React Native module "RNAudioRecorderPlayer" that records through RecorderService. start, pause
 * and resume send the service's actions (start with the output path, "DEFAULT" meaning a file in
 * the cache, and the JS AudioSet's *Android settings as extras without that suffix), stop stops
 * the service. Each promise settles when the service posts the matching
 * rn-record* MessageEvent on the default EventBus, and rn-recordback progress goes on to JS.
 */
package com.selrator.audiorecorderplayer

import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds one pending promise per action and settles it when RecorderService reports back through
 * EventBus, not when the intent is sent.
 */
class RNAudioRecorderPlayerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * A second call of the same kind before its event replaces this promise; only the latest one
     * settles.
     */
    private var startPromise: Promise? = null
    private var pausePromise: Promise? = null
    private var resumePromise: Promise? = null
    private var stopPromise: Promise? = null
    /**
     * The path sent with the last start; the start and stop promises both resolve with it.
     */
    private var outputFile: String? = null

    init {
        // Registers in the constructor, so onMessageEvent gets each MessageEvent posted on the
        // default bus from then on.
        EventBus.getDefault().register(this)
    }

    override fun getName(): String = "RNAudioRecorderPlayer"

    /**
     * MAIN delivers on the main thread, whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // rn-recordback passes its payload to JS unchanged; each other name settles its promise
        // once and clears it, so a repeat or an event with no call pending does nothing, and
        // unknown names are ignored.
        when (event.name) {
            "rn-recordback" -> reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("rn-recordback", event.obj)
            "rn-recordStart" -> startPromise?.resolve(outputFile).also { startPromise = null }
            "rn-recordPause" -> pausePromise?.resolve(null).also { pausePromise = null }
            "rn-recordResume" -> resumePromise?.resolve(null).also { resumePromise = null }
            "rn-recordStop" -> stopPromise?.resolve(outputFile).also { stopPromise = null }
        }
    }

    @ReactMethod
    fun startRecorder(path: String, audioSets: ReadableMap?, promise: Promise) {
        startPromise = promise
        // DEFAULT becomes <cacheDir>/sound.mp4.
        outputFile = if (path == "DEFAULT") "${reactContext.cacheDir}/sound.mp4" else path
        val intent = Intent(reactContext, RecorderService::class.java).setAction(RecorderService.actionStart)
        intent.putExtra("OutputFile", outputFile)
        // Only keys that are present are sent, as ints with the Android suffix dropped:
        // AudioSamplingRateAndroid 22050.0 goes as AudioSamplingRate 22050, while
        // initRecordDuration keeps its name.
        for (key in INT_SETTINGS) {
            if (audioSets?.hasKey(key) == true) {
                intent.putExtra(key.removeSuffix("Android"), audioSets.getInt(key))
            }
        }
        // Read as a double and truncated: 1500.7 becomes 1500L.
        if (audioSets?.hasKey("initPosition") == true) {
            intent.putExtra("initPosition", audioSets.getDouble("initPosition").toLong())
        }
        // From Android O a service started while the app is in the background must go through
        // startForegroundService and then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.startForegroundService(intent)
        } else {
            reactContext.startService(intent)
        }
    }

    @ReactMethod
    fun pauseRecorder(promise: Promise) {
        pausePromise = promise
        // Delivered as an action to the running service's onStartCommand.
        reactContext.startService(Intent(reactContext, RecorderService::class.java).setAction(RecorderService.actionPause))
    }

    @ReactMethod
    fun resumeRecorder(promise: Promise) {
        resumePromise = promise
        reactContext.startService(Intent(reactContext, RecorderService::class.java).setAction(RecorderService.actionResume))
    }

    @ReactMethod
    fun stopRecorder(promise: Promise) {
        stopPromise = promise
        // No action is sent; stopping the service is the request, and the promise waits for
        // rn-recordStop.
        reactContext.stopService(Intent(reactContext, RecorderService::class.java))
    }

    @ReactMethod
    fun setSubscriptionDuration(seconds: Double, promise: Promise) {
        // Seconds become the service's static milliseconds: 0.1 gives 100. The promise resolves at
        // once, without waiting for the service.
        RecorderService.subsDurationMillis = (seconds * 1000).toInt()
        promise.resolve(null)
    }

    companion object {
        private val INT_SETTINGS = listOf(
            "AudioSourceAndroid", "OutputFormatAndroid", "AudioEncoderAndroid", "AudioSamplingRateAndroid",
            "AudioEncodingBitRateAndroid", "AudioChannelsAndroid", "initRecordDuration",
        )
    }
}
