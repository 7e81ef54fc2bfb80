/*
 * Tests RNMebotLongRecorderModule through the JS promise and event helpers, with ShadowAudioRecord
 * fed a fixed tone. With supportLive false the module records in process. With true, each call
 * starts RecorderService, and the test must run that start command itself before the call's
 * promise settles; MessageEvents whose names begin with rn- are collected in posted. setUp builds
 * MainActivity and fetches the module and its event list before registering this class on
 * EventBus, and tearDown unregisters both the test and the module. Most tests compare the written
 * PCM file with the tone and with the data events.
 */
package com.velvira.mindos.rn

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.util.Base64
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.selrator.audiorecorderplayer.MessageEvent
import com.velvira.mindos.MainActivity
import com.velvira.mindos.R
import com.velvira.mindos.rn.longrecorder.recorder.RecorderService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import testsupport.JsPromise
import testsupport.idleUntil
import testsupport.jsEvents
import testsupport.jsModule
import java.io.File
import kotlin.math.log10

@RunWith(RobolectricTestRunner::class)
class LongRecorderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by onEvent in arrival order and compared as lists of names.
     */
    private val posted = mutableListOf<MessageEvent>()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var module: RNMebotLongRecorderModule
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Subscribe
    fun onEvent(e: MessageEvent) { if (e.name.startsWith("rn-")) posted += e }

    @Before
    fun setUp() {
        // The microphone: 20 ms chunks of a square wave at 1/10 of full scale (-20 dB).
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(5)
                    // Caps a read at 640 bytes and rounds down to whole 4-byte periods: a request
                    // of 1000 gives 640, and one of 10 gives 8. At 16-bit mono, 640 bytes are 320
                    // samples, which is 20 ms at 16 kHz.
                    val n = minOf(size, 640) / 4 * 4
                    for (i in 0 until n step 2) {
                        // Samples alternate between +3277 and -3277 and are written low byte
                        // first; 3277/32767 is about 0.1.
                        val s = if (i % 4 == 0) 3277 else -3277
                        b[off + i] = s.toByte(); b[off + i + 1] = (s shr 8).toByte()
                    }
                    return n
                }
            }
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        module = jsModule()
        events = jsEvents()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // The module is unregistered as well, so it stops receiving events after this test.
        listOf(this, module).forEach { EventBus.getDefault().unregister(it) }
        ShadowAudioRecord.clearSource()
    }

    private fun call(f: (JsPromise) -> Unit) = JsPromise().also(f)
    private fun params(path: String, live: Boolean) = Arguments.createMap().apply {
        putString("filePath", path); putDouble("totalDuration", 1000.0); putBoolean("supportLive", live)
    }
    /**
     * Joins the base64 payloads of all data events in order; reduce throws when there are none, so
     * callers wait for data first.
     */
    private fun decodedData() = events.filter { it.first == "data" }.map { Base64.decode(it.second as String, Base64.NO_WRAP) }.reduce { a, b -> a + b }
    private fun count(name: String) = events.count { it.first == name }
    private val period = byteArrayOf(0xcd.toByte(), 0x0c, 0x33, 0xf3.toByte()) // 3277, -3277 little-endian
    /**
     * A file counts as the tone only if it is non-empty, holds whole periods and every byte
     * matches the period byte at its offset mod 4.
     */
    private fun isTone(f: File) = f.readBytes().let { b -> b.isNotEmpty() && b.size % 4 == 0 && b.indices.all { b[it] == period[it % 4] } }
    private fun started() = shadowOf(app).nextStartedService
    /**
     * Inflates the custom content view of the last foreground notification and reads its status
     * text; the result is null when there is no notification.
     */
    private fun status(s: Service): String? = shadowOf(s).lastForegroundNotification?.contentView
        ?.apply(app, null)?.findViewById<TextView>(R.id.status_text)?.text?.toString()
    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    @Test
    fun inProcessRecordsPcmToFileWithVolumeDurationAndDataEvents() {
        val file = File(app.cacheDir, "long.pcm")
        assertTrue(call { module.startRecorder(params(file.path, false), it) }.settled)
        assertTrue(idleUntil { count("data") >= 3 })
        assertTrue(call { module.pauseRecorder(it) }.settled)
        val atPause = count("data")
        Thread.sleep(100)
        assertTrue(count("data") <= atPause + 1) // at most the chunk being read when paused
        assertTrue(call { module.resumeRecorder(it) }.settled)
        assertTrue(idleUntil { count("data") >= atPause + 4 })
        assertTrue(call { module.stopRecorder(it) }.settled)

        assertArrayEquals(decodedData(), file.readBytes())
        assertTrue(isTone(file))
        // Volume in dB is 20·log10(amplitude/32767), so 20·log10(3277/32767) is about -20.
        assertEquals(20 * log10(3277 / 32767.0), events.first { it.first == "volume" }.second as Double, 1e-6)
        // elapsed = totalDuration + the audio recorded (32 bytes a ms), pauses not counted
        assertEquals(1000.0 + file.length() / 32, events.last { it.first == "duration" }.second as Double, 1e-6)
    }

    @Test
    fun liveDrivesRecorderServiceWithTimerNotification() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val file = File(app.cacheDir, "live.pcm")
        val start = call { module.startRecorder(params(file.path, true), it) }
        // Robolectric only records the start request, so the intent the module issued is replayed
        // into the service by hand.
        val service = Robolectric.buildService(RecorderService::class.java, started()).create().startCommand(0, 1)
        assertTrue(start.settled)
        assertEquals("recording", status(service.get()))
        // the service's volume, duration and data reach JS as the in-process path's events do
        assertTrue(idleUntil { count("data") >= 2 && count("volume") > 0 && count("duration") > 0 })
        assertEquals(20 * log10(3277 / 32767.0), events.first { it.first == "volume" }.second as Double, 1e-6)

        val pause = call { module.pauseRecorder(it) }
        // Each control arrives as a new start command to the same service; the promise settles and
        // the status text changes only after that command has run.
        service.withIntent(started()).startCommand(0, 2)
        assertTrue(pause.settled)
        assertEquals("Suspend", status(service.get()))
        val resume = call { module.resumeRecorder(it) }
        service.withIntent(started()).startCommand(0, 3)
        assertTrue(resume.settled)
        assertEquals("recording", status(service.get()))

        val stop = call { module.stopRecorder(it) }
        // Stop asks the service to stop instead of sending it a command, and its promise settles
        // only after the service is destroyed.
        assertEquals(RecorderService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(stop.settled)
        assertTrue(notifications().isEmpty())
        assertTrue(isTone(file))
        // Data events may still arrive after stop, so this waits until their payloads add up to
        // the file.
        assertTrue(idleUntil { decodedData().contentEquals(file.readBytes()) })
        assertEquals(listOf("rn-recordStart", "rn-recordPause", "rn-recordResume", "rn-recordStop"), posted.map { it.name })
    }

    @Test
    fun liveRestartStopsTheOldRecorderAndControlsWorkInTheBackground() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        call { module.startRecorder(params(File(app.cacheDir, "one.pcm").path, true), it) }
        val service = Robolectric.buildService(RecorderService::class.java, started()).create().startCommand(0, 1)
        // The service's current recorder is read by reflection, so the test can check later that
        // the second start released it.
        val first = ReflectionHelpers.getField<Any>(service.get(), "recorder")
        val file = File(app.cacheDir, "two.pcm")
        call { module.startRecorder(params(file.path, true), it) }
        service.withIntent(started()).startCommand(0, 2)
        assertNull(ReflectionHelpers.getField<Any?>(first, "audioRecord")) // stopped, microphone released

        // With MainActivity destroyed, the controls must still settle.
        activity.pause().stop().destroy() // no current activity
        val pause = call { module.pauseRecorder(it) }
        service.withIntent(started()).startCommand(0, 3)
        assertTrue(pause.settled)
        val resume = call { module.resumeRecorder(it) }
        service.withIntent(started()).startCommand(0, 4)
        assertTrue(resume.settled)
        val stop = call { module.stopRecorder(it) }
        // Destroys the service through the stop intent that the module issued.
        service.withIntent(shadowOf(app).nextStoppedService).destroy()
        assertTrue(stop.settled)
        assertTrue(isTone(file))
    }

    @Test
    fun recordingThatCannotStart() {
        // The missing parent directory means the file cannot be opened.
        val bad = File(app.cacheDir, "missing/dir.pcm").path
        // in process: start still resolves, nothing is recorded, and the module stays usable
        assertTrue(call { module.startRecorder(params(bad, false), it) }.settled)
        assertTrue(call { module.pauseRecorder(it) }.settled)
        assertTrue(call { module.stopRecorder(it) }.settled)
        assertTrue(events.isEmpty())
        // live: the service reports rn-recordError and stops itself
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        call { module.startRecorder(params(bad, true), it) }
        val service = Robolectric.buildService(RecorderService::class.java, started()).create().startCommand(0, 1).get()
        // single() requires exactly one posted event, so no rn-recordStart was posted before the
        // error.
        assertEquals("rn-recordError", posted.single().name)
        assertTrue((posted.single().obj as String).contains(bad))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun serviceWithoutNotificationPermissionNullIntentOrUnknownAction() {
        // Without the notification permission the service still records but shows no foreground
        // notification.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val file = File(app.cacheDir, "quiet.pcm")
        val start = call { module.startRecorder(params(file.path, true), it) }
        val service = Robolectric.buildService(RecorderService::class.java, started()).create().startCommand(0, 1)
        assertTrue(start.settled)
        assertNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(idleUntil { file.length() > 0 })
        // A null intent and an unknown action both return 1, which is the value of START_STICKY.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2))
        assertEquals(1, service.get().onStartCommand(Intent("actionUnknown"), 0, 3))
        service.destroy()
        // Only start and stop were posted, so neither odd command produced a pause, resume or
        // error event.
        assertEquals(listOf("rn-recordStart", "rn-recordStop"), posted.map { it.name })
    }
}
