/*
 * An Android Service records audio with MediaRecorder in response to start, pause and resume
 * intent actions sent to onStartCommand. startRecording configures the recorder from intent extras
 * and starts it. It then runs a self-rescheduling runnable on a main-looper Handler, which every
 * subsDurationMillis reports the elapsed recording time minus paused time, plus an optional level
 * in dB. Pause and resume cancel and repost that runnable and add to totalPausedRecordTime, while
 * a TimerNotification shows the same state in a foreground notification. actionStart must come
 * first, because pause and resume dereference mediaRecorder and timerNotification, which only
 * startRecording sets. onDestroy cancels the ticks, releases the recorder and reports
 * rn-recordStop.
 */
package com.selrator.audiorecorderplayer

import android.app.Service
import android.content.Intent
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.widget.RemoteViews

import com.facebook.react.bridge.Arguments

import org.greenrobot.eventbus.EventBus

import kotlin.math.log10

class RecorderService : Service() {

    /**
     * Created lazily in startRecording and set back to null in onDestroy; volatile so a read from
     * another thread sees the latest instance.
     */
    @Volatile
    private var mediaRecorder: MediaRecorder? = null

    /**
     * True from start or resume until a pause or onDestroy.
     */
    @Volatile
    var isRecording: Boolean = false
    private var _meteringEnabled: Boolean = false
    /**
     * Bound to the main looper, so every progress tick runs on the main thread.
     */
    var recordHandler: Handler? = Handler(Looper.getMainLooper())
    private var initPosition: Long = 0
    private var initRecordDuration: Int = 0
    /**
     * elapsedRealtime at the most recent pause, consumed by resume to work out how long the pause
     * lasted.
     */
    private var pausedRecordTime: Long = 0

    private var recorderRunnable: Runnable? = null

    private var customLayout: RemoteViews? = null
    /**
     * Sum of all pause intervals since the last start, subtracted from wall time so the reported
     * position excludes pauses.
     */
    private var totalPausedRecordTime: Long = 0
    private lateinit var timerNotification: TimerNotification
    companion object {
        const val RECORDER_RUNNING_NOTIF_ID = 10000

        const val actionStart = "actionStart"
        const val actionPause = "actionPause"
        const val actionResume = "actionResume"
        const val actionStop = "actionStop"

        /**
         * Tick interval in ms, shared by all instances and read again at each reschedule, so a
         * change takes effect from the next tick.
         */
        @Volatile
        var subsDurationMillis = 500
    }

    private var lastRefreshTime = 0

    private fun startRecording(intent: Intent) {
        // An existing recorder is reused rather than replaced.
        if (mediaRecorder == null) {
            mediaRecorder = MediaRecorder()
        }
        // MediaRecorder requires the source before the output format and the encoder settings
        // after it, with prepare only after all of these.
        mediaRecorder!!.setAudioSource(intent.getIntExtra("AudioSource", MediaRecorder.AudioSource.MIC))
        mediaRecorder!!.setOutputFormat(intent.getIntExtra("OutputFormat", MediaRecorder.OutputFormat.MPEG_4))
        mediaRecorder!!.setAudioEncoder(intent.getIntExtra("AudioEncoder", MediaRecorder.AudioEncoder.AAC))
        initPosition = intent.getLongExtra("initPosition", 0)
        mediaRecorder!!.setAudioSamplingRate(intent.getIntExtra("AudioSamplingRate", 48000))
        mediaRecorder!!.setAudioEncodingBitRate(intent.getIntExtra("AudioEncodingBitRate", 128000))
        mediaRecorder!!.setAudioChannels(intent.getIntExtra("AudioChannels", 2))
        mediaRecorder!!.setOutputFile(intent.getStringExtra("OutputFile"))
        initRecordDuration= intent.getIntExtra("initRecordDuration",0)
        // initRecordDuration becomes the notification's starting elapsed time, so its clock
        // continues from that offset instead of zero.
        timerNotification = TimerNotification(this, initRecordDuration.toLong())
        mediaRecorder!!.prepare()

        totalPausedRecordTime = 0

        mediaRecorder!!.start()
        isRecording = true
        // Captured once, so every tick measures from the moment recording started.
        val systemTime = SystemClock.elapsedRealtime()
        recorderRunnable = object : Runnable {
            override fun run() {
                // For example, start at 1000, pause at 6000, resume at 9000 (3000 paused), and a
                // tick at 12000 gives 12000 - 1000 - 3000 = 8000 ms.
                val time = SystemClock.elapsedRealtime() - systemTime - totalPausedRecordTime
                val obj = Arguments.createMap()
                obj.putDouble("currentPosition", time.toDouble())
                if (_meteringEnabled) {
                    val maxAmplitude = mediaRecorder?.maxAmplitude ?: 0

                    // A recorder reading of 0, or no recorder, stays at -160; otherwise the level
                    // is relative to 16-bit full scale, so 32767 gives 0 and 3277 gives about -20.
                    var dB = -160.0
                    val maxAmplitude16Bit = 32767
                    if (maxAmplitude > 0) {
                        dB = 20 * log10(maxAmplitude / maxAmplitude16Bit.toDouble())
                    }
                    obj.putInt("currentMetering", dB.toInt())
                }
                EventBus.getDefault().post(MessageEvent("rn-recordback", obj))
                // The runnable reposts itself, so ticks continue until removeCallbacks is called
                // in pause or onDestroy.
                recordHandler!!.postDelayed(this, subsDurationMillis.toLong())
            }
        }

        (recorderRunnable as Runnable).run()
        EventBus.getDefault().post(MessageEvent("rn-recordStart", null))
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the foreground notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (recordHandler != null) recorderRunnable?.let { recordHandler!!.removeCallbacks(it) }
        // An exception from stop, as when no audio was recorded yet, is swallowed, so reset,
        // release, the state reset and the rn-recordStop event below still happen.
        try {
            mediaRecorder?.stop()
        } catch (ignore: Exception) {
        }
        mediaRecorder?.reset()
        mediaRecorder?.release()
        mediaRecorder = null
        isRecording = false
        EventBus.getDefault().post(MessageEvent("rn-recordStop", null))
        stopSelf()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent, as on a sticky restart, carries no action and is passed to the default
        // handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }
        when (intent.action) {
            actionStart -> {
                startRecording(intent)
                timerNotification.startTimer()
            }

            actionPause -> {
                mediaRecorder!!.pause()

                // Stored so resume can add the length of this pause to totalPausedRecordTime.
                pausedRecordTime = SystemClock.elapsedRealtime()
                if (recorderRunnable != null) {
                    // Cancels the pending tick so no positions are reported while paused.
                    recordHandler!!.removeCallbacks(recorderRunnable!!)
                }
                EventBus.getDefault().post(MessageEvent("rn-recordPause", null))
                isRecording = false
                timerNotification.pauseTimer()

            }

            actionResume -> {
                isRecording = true
                mediaRecorder!!.resume()
                val currentTime = SystemClock.elapsedRealtime()
                // Accumulated rather than replaced, so several pauses add up.
                totalPausedRecordTime += currentTime - pausedRecordTime
                if (recorderRunnable != null) {
                    // Ticking restarts after one interval rather than immediately.
                    recordHandler!!.postDelayed(recorderRunnable!!, subsDurationMillis.toLong())
                }
                timerNotification.startTimer()
                EventBus.getDefault().post(MessageEvent("rn-recordResume", null))

            }
        }
        // Asks the system to recreate the service after it is killed; the recreated call arrives
        // with a null intent.
        return START_STICKY
    }
}
