/*
 * Exercises the live-chat bridge together with its foreground service. startLiveChat with status
 * show starts LiveChatService, which posts a notification showing the state text with mic and
 * close actions; each action sends an intent back to the service, and that intent becomes one JS
 * event. Robolectric does not run started services by itself, so the tests take each queued intent
 * and feed it to the service by hand. A fresh MainActivity, module and event list are set up for
 * every test.
 */
package com.velvira.mindos.rn.livechat

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.velvira.mindos.MainActivity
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
import testsupport.JsPromise
import testsupport.jsEvents
import testsupport.jsModule

@RunWith(RobolectricTestRunner::class)
class LiveChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var module: MbLiveChatModule
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        module = jsModule()
        events = jsEvents()
    }

    /**
     * status chooses whether a service is started (show) or not (hide). state is the text the
     * notification shows.
     */
    private fun options(status: String) = Arguments.createMap().apply {
        putString("status", status); putString("state", "Listening"); putDouble("stateCode", 1.0)
    }
    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun notificationShowsStateAndItsActionsReachJsUntilStopped() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertTrue(JsPromise().also { module.startLiveChat(options("show"), it) }.settled)
        val service = Robolectric.buildService(LiveChatService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val shown = notifications().single()
        assertEquals("Listening", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("mic", "close"), shown.actions.map { it.title.toString() })
        // Sending each action's PendingIntent queues a service start. Replaying it with a rising
        // startId delivers the action, so mic and close arrive as events in that order.
        for ((i, action) in shown.actions.withIndex()) {
            action.actionIntent.send()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2 + i)
        }
        assertEquals(listOf("type" to "mic", "type" to "close"), events)

        // stopped from JS after the close action, with the app in the background
        activity.pause().stop().destroy()
        assertTrue(JsPromise().also { module.stopLiveChat(Arguments.createMap(), it) }.settled)
        service.withIntent(shadowOf(app).nextStoppedService).destroy()
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun otherStatusNullIntentUnknownActionAndNotificationsNotPermitted() {
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        assertTrue(JsPromise().also { module.startLiveChat(options("hide"), it) }.settled)
        // Status hide settles the promise but starts no service at all.
        assertNull(shadowOf(app).nextStartedService)
        module.startLiveChat(options("show"), JsPromise())
        val service = Robolectric.buildService(LiveChatService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // With notifications denied the service still starts but posts nothing. Neither a null
        // intent nor an unknown action produces an event.
        assertTrue(notifications().isEmpty())
        service.get().onStartCommand(null, 0, 2)
        service.withIntent(Intent("other")).startCommand(0, 3)
        assertTrue(events.isEmpty())
    }
}
