/*
 * Runs audio recording inside an Android Service that is driven by intent actions. Each stage is
 * reported as a MessageEvent posted on the default EventBus. An "actionStart" intent has to come first:
 * startRecording creates the AudioRecordManager and the TimerNotification that the pause and
 * resume branches later use. Recorded bytes, input levels and elapsed seconds arrive through
 * RecorderListener and are forwarded as events. onDestroy stops the recorder and posts
 * "rn-recordStop".
 */
package com.velvira.mindos.rn.longrecorder.recorder

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Base64
import audio.AudioDataListener
import audio.AudioRecordManager
import com.selrator.audiorecorderplayer.MessageEvent
import com.selrator.audiorecorderplayer.TimerNotification
import org.greenrobot.eventbus.EventBus

class RecorderService : Service() {
    /**
     * Assigned only in startRecording, so "actionStart" must be handled before "actionPause" or
     * "actionResume" reach their timer calls.
     */
    private lateinit var timerNotification: TimerNotification
    private var recorder: AudioRecordManager? = null

    private class RecorderListener : AudioDataListener {
        override fun onAudioData(data: ByteArray) {
            // NO_WRAP keeps each chunk's Base64 text on one line with no inserted newlines.
            val encoded = Base64.encodeToString(data, Base64.NO_WRAP)
            EventBus.getDefault().post(MessageEvent("data", encoded))
        }

        override fun onLevelChanged(level: Double) {
            EventBus.getDefault().post(MessageEvent("volume", level))
        }

        override fun onElapsedChanged(elapsedSeconds: Double) {
            EventBus.getDefault().post(MessageEvent("duration", elapsedSeconds))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(STOP_FOREGROUND_REMOVE)
        recorder?.stop()
        EventBus.getDefault().post(MessageEvent("rn-recordStop", null))
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent skips every action branch and takes the base Service result.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }

        when (intent.action) {
            "actionStart" -> {
                if (startRecording(intent)) {
                    timerNotification.startTimer()
                } else {
                    // startRecording has already posted "rn-recordError" by this point, so a
                    // failed start only ends the service.
                    stopSelf()
                }
            }
            "actionPause" -> {
                recorder?.pause()
                timerNotification.pauseTimer()
                EventBus.getDefault().post(MessageEvent("rn-recordPause", null))
            }
            "actionResume" -> {
                recorder?.resume()
                timerNotification.startTimer()
                EventBus.getDefault().post(MessageEvent("rn-recordResume", null))
            }
        }

        return START_STICKY
    }

    private fun startRecording(intent: Intent): Boolean {
        val totalDurationMs = intent.getLongExtra("totalDuration", 0L)
        return try {
            // A start while recording first stops the running recorder and frees the microphone.
            recorder?.stop()
            recorder = AudioRecordManager()
            timerNotification = TimerNotification(this, totalDurationMs)
            recorder!!.setListener(RecorderListener())
            val path = intent.getStringExtra("filePath")!!
            recorder!!.start(path, totalDurationMs)
            EventBus.getDefault().post(MessageEvent("rn-recordStart", null))
            true
        } catch (e: RuntimeException) {
            // Stops whatever the partly built recorder had started. The exception message becomes
            // the error event's payload, with a fixed text used when it is null.
            recorder?.stop()
            val message = e.message ?: "Failed to start recorder"
            EventBus.getDefault().post(MessageEvent("rn-recordError", message))
            false
        }
    }

    companion object {
        @Volatile
        private var updateIntervalMs: Int = 500
    }
}
