/*
 * Drives a first start under Robolectric. It checks what MainApplication set up, takes the
 * manifest's launch intent with a deep link attached and builds SplashActivity. It then advances
 * the main looper 300 ms so the agreement dialog appears, clicks agree and builds MainActivity
 * from the intent the splash started. The agree click must store the "showed" flag in the
 * "show_agreement" preferences, because the second SplashActivity start relies on that flag to
 * skip the dialog and forward straight to MainActivity.
 */
package com.velvira.mindos

import android.net.Uri
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.facebook.react.uimanager.DisplayMetricsHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Starts the app as Android does: the launcher activity of the manifest, the agreement, MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherAgreesAndReachesMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        // The field is private and static, so it is read by reflection; a non-null value means the
        // display metrics were filled in before any activity was built.
        assertNotNull(DisplayMetricsHolder::class.java.getDeclaredField("windowDisplayMetrics").apply { isAccessible = true }.get(null))
        // The native library cannot load under Robolectric, so start must log this
        // UnsatisfiedLinkError under the MainApplication tag instead of failing.
        assertTrue(ShadowLog.getLogsForTag("MainApplication")
            .any { it.msg == "Failed to initialize Rive manually" && it.throwable is UnsatisfiedLinkError })
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.setData(Uri.parse("mebot://mebot/home"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<Button>(R.id.agree_button)!!.performClick()
        assertTrue(app.getSharedPreferences("show_agreement", 0).getBoolean("showed", false))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The deep link given to the launcher intent must reach MainActivity unchanged.
        assertEquals(launch.data, next.data)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        assertTrue(!main.isFinishing)
        println("Reached " + main.javaClass.name)
        // A later launch goes straight to MainActivity.
        val again = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The latest dialog is still the same object, which shows that no new agreement dialog
        // opened on the second start.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }
}
