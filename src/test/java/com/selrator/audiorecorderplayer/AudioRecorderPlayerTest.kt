/*
 * Drives RNAudioRecorderPlayerModule and RecorderService together under Robolectric: each intent
 * the module sends is delivered to the service by hand, and the JS promises settle through the
 * service's EventBus events. The tests cover settings passed through, progress timing across a
 * pause, the notification with and without permission, the default path, a null intent, and a
 * MediaRecorder whose stop throws.
 */
package com.selrator.audiorecorderplayer

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaRecorder
import com.facebook.react.bridge.Arguments
import org.greenrobot.eventbus.EventBus
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import testsupport.JsPromise
import testsupport.jsEvents
import testsupport.jsModule
import java.io.File
import java.time.Duration

/** A device's MediaRecorder stopped before it has recorded any audio: stop throws. */
@Implements(MediaRecorder::class)
class ShadowMediaRecorderWithoutData : ShadowMediaRecorder() {
    /**
     * Throws where the stock shadow only changes state, so the service's stop path must still
     * release the recorder.
     */
    @Implementation
    override fun stop(): Unit = throw RuntimeException("stop failed")
}

@RunWith(RobolectricTestRunner::class)
class AudioRecorderPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val path = File(app.cacheDir, "rec.m4a").path
    private lateinit var module: RNAudioRecorderPlayerModule
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Before
    fun setUp() {
        // A fresh module for each test; it registers itself on the default EventBus.
        module = jsModule()
        events = jsEvents()
    }

    @After
    fun tearDown() {
        // Unregistered here, or modules from earlier tests would keep receiving the service's
        // events.
        EventBus.getDefault().unregister(module)
        // Restores the static interval that setSubscriptionDuration changed, so one test's
        // interval does not carry into the next.
        RecorderService.subsDurationMillis = 500
    }

    /**
     * Runs f with a new JsPromise and returns it, so settled and value can be checked.
     */
    private fun call(f: (JsPromise) -> Unit) = JsPromise().also(f)
    /**
     * Advances the main looper by ms, running the ticks that fall due in that time.
     */
    private fun idle(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each call takes the next intent the app started; Robolectric records it without running the
     * service.
     */
    private fun started() = shadowOf(app).nextStartedService
    private fun positions() = events.filter { it.first == "rn-recordback" }.map { (it.second as Map<*, *>)["currentPosition"] }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The service's private mediaRecorder, read by reflection.
     */
    private fun recorder(service: ServiceController<RecorderService>): ShadowMediaRecorder =
        shadowOf(ReflectionHelpers.getField<MediaRecorder>(service.get(), "mediaRecorder"))

    // As the recorder library's JS calls it: its AudioSet's Android keys, "DEFAULT" when the app gives no path
    private fun start(path: String = this.path): Pair<JsPromise, Intent> {
        // JS numbers arrive as doubles; the module must read them as ints.
        val settings = Arguments.createMap().apply {
            putDouble("AudioSourceAndroid", 6.0); putDouble("OutputFormatAndroid", 6.0); putDouble("AudioEncoderAndroid", 4.0)
            putDouble("AudioSamplingRateAndroid", 22050.0); putDouble("AudioEncodingBitRateAndroid", 64000.0)
            putDouble("AudioChannelsAndroid", 1.0); putDouble("initRecordDuration", 5000.0)
        }
        return call { module.startRecorder(path, settings, it) } to started()
    }

    @Test
    fun recordsThroughServiceWithProgressToJs() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertTrue(call { module.setSubscriptionDuration(0.1, it) }.settled)
        val (startPromise, intent) = start()
        assertEquals(RecorderService.actionStart, intent.action)
        // Sent under its own name, since it has no suffix to drop.
        assertEquals(5000, intent.getIntExtra("initRecordDuration", 0))
        // Only now does the intent reach the service; the rn-recordStart it posts settles the
        // start promise.
        val service = Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
        assertEquals(path, startPromise.value)
        with(recorder(service)) {
            assertEquals(listOf(6, 6, 4, 22050, 64000, 1, ShadowMediaRecorder.STATE_RECORDING),
                listOf(audioSource, outputFormat, audioEncoder, audioSamplingRate, audioEncodingBitRate, audioChannels, state))
            assertEquals(path, outputPath)
        }
        // Shown because the permission was granted above.
        assertEquals(10000, shadowOf(service.get()).lastForegroundNotificationId)
        idle(250)
        // 100 ms ticks over 250 ms give 0, 100 and 200; initRecordDuration 5000 does not shift
        // them.
        assertEquals(listOf(0.0, 100.0, 200.0), positions())

        val pause = call { module.pauseRecorder(it) }
        // The pause intent is delivered by hand, like the start.
        service.withIntent(started()).startCommand(0, 2)
        assertTrue(pause.settled)
        // A second of pause that must not show up in the positions.
        idle(1000)
        val resume = call { module.resumeRecorder(it) }
        service.withIntent(started()).startCommand(0, 3)
        assertTrue(resume.settled)
        // One tick in 150 ms: 250 ms recorded before the pause plus 100 ms after it gives 350.0.
        idle(150)
        // the pause is not counted; no ticks while paused
        assertEquals(listOf(0.0, 100.0, 200.0, 350.0), positions())

        val stop = call { module.stopRecorder(it) }
        // nextStoppedService is the intent given to stopService; destroy stands in for the system
        // stopping the service.
        service.withIntent(shadowOf(app).nextStoppedService).destroy()
        assertEquals(path, stop.value)
        // The notification goes with the service.
        assertTrue(notifications().isEmpty())
        idle(500)
        // No ticks after destroy.
        assertEquals(4, positions().size)
    }

    @Test
    fun defaultPathWithoutNotificationPermissionNullIntentOrUnknownAction() {
        // Denied, so no foreground notification is expected.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val (startPromise, intent) = start("DEFAULT")
        val service = Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
        val cached = File(app.cacheDir, "sound.mp4").path
        assertEquals(cached, startPromise.value)
        assertEquals(cached, recorder(service).outputPath)
        assertNull(shadowOf(service.get()).lastForegroundNotification)
        // A null intent, as a restarted sticky service receives, is tolerated and returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2))
        val before = events.size
        // actionStop through onStartCommand is treated as unknown: no JS event follows.
        service.withIntent(Intent(RecorderService.actionStop)).startCommand(0, 3)
        assertEquals(before, events.size)
        service.destroy()
    }

    @Test
    @Config(shadows = [ShadowMediaRecorderWithoutData::class])
    fun stoppedRightAfterStartStillReleasesTheRecorder() {
        val service = Robolectric.buildService(RecorderService::class.java, start().second).create().startCommand(0, 1)
        val recorder = recorder(service)
        // Stop right after start, before any audio, which is when this stop throws.
        val stop = call { module.stopRecorder(it) }
        service.withIntent(shadowOf(app).nextStoppedService).destroy()
        assertEquals(path, stop.value)
        // The recorder is released even though its stop threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
    }
}
