/*
 * Covers components that react to outside events: a TUICore push notification event, the billing
 * fallback activity and the Firebase messaging service. The push test depends on static state that
 * is shared across tests, namely TUICore's listener map and TencentCloudPushModule.instance, so it
 * trims and resets both before notifying. Each notify must relaunch SplashActivity. The event's
 * ext string must reach the push module only once that JS module exists.
 */
package com.velvira.mindos

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.tencent.qcloud.rntimpush.TencentCloudPushModule
import com.tencent.qcloud.tuicore.TUICore
import com.tencent.qcloud.tuicore.interfaces.ITUINotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.idleUntil
import testsupport.jsModule

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pushEventRelaunchesAndHandsExtToThePushModuleOnceCreated() {
        // TUICore's map is static: keep only the listener this test's MainApplication.onCreate registered (the last).
        @Suppress("UNCHECKED_CAST")
        val listeners = TUICore::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as Map<String, MutableList<ITUINotification>>
        // The key joins the event and sub-event with a newline; older listeners under it would
        // also answer each notify below and add extra started activities.
        listeners.getValue("TIMPushNotifyEvent\nTIMPushNotifyEvent").run { retainAll(listOf(last())) }
        // Clearing the instance makes the event arrive before any push module exists, so delivery
        // has to wait for one.
        TencentCloudPushModule.instance = null
        fun relaunched() = assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        TUICore.notifyEvent("TIMPushNotifyEvent", "TIMPushNotifyEvent", mapOf("ext" to "{\"page\":7}"))
        relaunched()
        idleUntil(300) { false } // ticks find no module yet
        val push = jsModule<TencentCloudPushModule>()
        assertTrue(idleUntil { push.extInfo == "{\"page\":7}" })
        TUICore.notifyEvent("TIMPushNotifyEvent", "TIMPushNotifyEvent", null)
        relaunched()
        // A null payload still relaunches, but extInfo must stay unchanged for the whole 700 ms.
        assertFalse(idleUntil(700) { push.extInfo != "{\"page\":7}" })
    }

    @Test
    fun billingFallbackCancelsAndMessagingServiceTakesTokenAndMessage() {
        val billing = Robolectric.buildActivity(BillingFallbackActivity::class.java, Intent(app, BillingFallbackActivity::class.java)).create().get()
        // Created on its own, the billing fallback activity must set a cancelled result and finish
        // at once.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).resultCode)
        assertTrue(billing.isFinishing)
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // The manifest must route the messaging event action within this package to this service;
        // onNewToken and an empty RemoteMessage then only have to complete without throwing.
        assertEquals(MebotFirebaseMessagingService::class.java.name, app.packageManager.resolveService(event, 0)!!.serviceInfo.name)
        Robolectric.buildService(MebotFirebaseMessagingService::class.java, event).create().get().run {
            onNewToken("token")
            onMessageReceived(RemoteMessage(Bundle()))
        }
    }
}
