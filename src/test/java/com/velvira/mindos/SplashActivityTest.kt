/*
 * Tests SplashActivity's agreement dialog, which appears 300 ms after a launcher start.
 * firstLaunch builds the splash from the manifest launch intent, advances the main looper and
 * returns the splash together with the dialog's message view. links then maps the visible text of
 * each clickable span to that span. The tests check the link labels in each locale and what
 * tapping a link does with and without a browser. They also check that declining, or a start that
 * is not the task root, opens nothing and leaves the agreement flag unset.
 */
package com.velvira.mindos

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks the package manager for a new launch intent.
     */
    private val launch get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** The launcher start on a first launch: the splash and, 300 ms later, its agreement dialog's message. */
    private fun firstLaunch(): Pair<SplashActivity, TextView> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return splash to (ShadowDialog.getLatestDialog() as AlertDialog).findViewById(R.id.agreement_message)!!
    }

    private fun links(message: TextView): Map<String, ClickableSpan> {
        val text = message.text as Spanned
        // Without LinkMovementMethod the spans would receive no taps, so the message must use it.
        assertTrue(message.movementMethod is LinkMovementMethod)
        // Keys are the text each span covers, so two spans with the same label would collapse into
        // one entry.
        return text.getSpans(0, text.length, ClickableSpan::class.java)
            .associateBy { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
    }

    @Test
    fun agreementInEnglishAndChineseHasBothLinks() {
        // setDefault changes the locale for the whole JVM, so the previous default is saved and
        // restored for later tests.
        val default = Locale.getDefault()
        try {
            for ((locale, labels) in listOf(Locale.US to setOf("User Agreement", "Privacy Policy"), Locale.CHINA to setOf("《用户协议》", "《隐私政策》"))) {
                Locale.setDefault(locale)
                assertEquals(labels, links(firstLaunch().second).keys)
            }
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun linkOpensBrowserOrShowsNoBrowserFound() {
        val (splash, message) = firstLaunch()
        // No activity resolves the link yet, so the splash shows the no-browser toast and stays
        // open.
        links(message).getValue("User Agreement").onClick(message)
        assertEquals(app.getString(R.string.no_browser_found), ShadowToast.getTextOfLatestToast())
        assertFalse(splash.isFinishing)
        val privacy = Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.app.example/compliance/privacy-policy"))
        // A browser is registered for exactly the privacy URL, so only that link resolves; tapping
        // it starts the browser and finishes the splash.
        shadowOf(app.packageManager).addResolveInfoForIntent(privacy, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { name = "Browser"; packageName = "browser"; applicationInfo = ApplicationInfo().apply { packageName = "browser" } }
        })
        links(message).getValue("Privacy Policy").onClick(message)
        assertEquals(privacy.data, shadowOf(splash).nextStartedActivity.data)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun declineAndDuplicateLauncherStartFinishWithNothingOpened() {
        val splash = firstLaunch().first
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.decline_button).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(dialog.isShowing)
        assertFalse(app.getSharedPreferences("show_agreement", 0).getBoolean("showed", false))
        val duplicate = Robolectric.buildActivity(SplashActivity::class.java, launch)
        // Marking the activity as not the task root before setup makes it a duplicate start, which
        // must finish at once without a dialog.
        shadowOf(duplicate.get()).setIsTaskRoot(false)
        duplicate.setup()
        assertTrue(duplicate.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // After 300 ms the latest dialog is still the declined one, so the duplicate showed none.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
