package com.selrator.audiorecorderplayer

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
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
import testsupport.JsPromise
import testsupport.jsEvents
import testsupport.jsModule
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioRecorderPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val path = File(app.cacheDir, "rec.m4a").path
    private lateinit var module: RNAudioRecorderPlayerModule
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Before
    fun setUp() {
        module = jsModule()
        events = jsEvents()
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(module)
        RecorderService.subsDurationMillis = 500
    }

    private fun call(f: (JsPromise) -> Unit) = JsPromise().also(f)
    private fun idle(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun started() = shadowOf(app).nextStartedService
    private fun positions() = events.filter { it.first == "rn-recordback" }.map { (it.second as Map<*, *>)["currentPosition"] }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun start(): Pair<JsPromise, Intent> {
        val settings = Arguments.createMap().apply {
            putDouble("AudioSamplingRate", 44100.0); putDouble("AudioChannels", 1.0); putDouble("initRecordDuration", 5000.0)
        }
        return call { module.startRecorder(path, settings, it) } to started()
    }

    @Test
    fun recordsThroughServiceWithProgressToJs() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertTrue(call { module.setSubscriptionDuration(0.1, it) }.settled)
        val (startPromise, intent) = start()
        assertEquals(RecorderService.actionStart, intent.action)
        assertEquals(path, intent.getStringExtra("OutputFile"))
        assertEquals(44100, intent.getIntExtra("AudioSamplingRate", 0))
        assertEquals(1, intent.getIntExtra("AudioChannels", 0))
        assertEquals(5000, intent.getIntExtra("initRecordDuration", 0))
        val service = Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
        assertEquals(path, startPromise.value)
        assertEquals(10000, shadowOf(service.get()).lastForegroundNotificationId)
        idle(250)
        assertEquals(listOf(0.0, 100.0, 200.0), positions())

        val pause = call { module.pauseRecorder(it) }
        service.withIntent(started()).startCommand(0, 2)
        assertTrue(pause.settled)
        idle(1000)
        val resume = call { module.resumeRecorder(it) }
        service.withIntent(started()).startCommand(0, 3)
        assertTrue(resume.settled)
        idle(150)
        // the pause is not counted; no ticks while paused
        assertEquals(listOf(0.0, 100.0, 200.0, 350.0), positions())

        val stop = call { module.stopRecorder(it) }
        service.withIntent(shadowOf(app).nextStoppedService).destroy()
        assertEquals(path, stop.value)
        assertTrue(notifications().isEmpty())
        idle(500)
        assertEquals(4, positions().size)
    }

    @Test
    fun serviceWithoutNotificationPermissionNullIntentOrUnknownAction() {
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val (startPromise, intent) = start()
        val service = Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
        assertEquals(path, startPromise.value)
        assertNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2))
        val before = events.size
        service.withIntent(Intent(RecorderService.actionStop)).startCommand(0, 3)
        assertEquals(before, events.size)
        service.destroy()
    }
}
