/*
 * Exercises MainActivity's window setup and its ACTION_SEND handling. The first test checks
 * several things: the soft input mode from SoftInputMode is applied again on each resume, portrait
 * is forced, the bars are transparent and StartupTracer lines are timed from onCreate. It also
 * checks that the WeChat API is registered with the current app id. The static SoftInputMode and
 * WechatShareModule.appId outlive the test, so they are restored in finally. The second test feeds
 * in shared text, a link and files, and reads back the mebot note URI that each one opens.
 */
package com.velvira.mindos

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager.LayoutParams
import app.share.SoftInputMode
import app.share.StartupTracer
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.velvira.mindos.rn.wechat.WechatShareModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.idleUntil
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun portraitEdgeToEdgeSoftInputTraceAndWeChat() {
        // Registering a package with this name is what lets sendReq below return true and start an
        // activity.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        // Clearing the static api makes MainActivity's create register a fresh one.
        WechatShareModule.api = null
        val appId = WechatShareModule.appId
        try {
            SoftInputMode.setMode("adjustPan")
            val created = SystemClock.elapsedRealtime()
            val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
            val main = controller.get()
            // Only the adjust bits are compared, because softInputMode also carries the state
            // bits.
            fun adjust() = main.window.attributes.softInputMode and LayoutParams.SOFT_INPUT_MASK_ADJUST
            assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, adjust())
            SoftInputMode.setMode("adjustNothing")
            controller.pause().resume()
            assertEquals(LayoutParams.SOFT_INPUT_ADJUST_NOTHING, adjust())
            SoftInputMode.setMode("other")
            controller.pause().resume()
            // Any mode name that is not recognised falls back to adjust-resize.
            assertEquals(LayoutParams.SOFT_INPUT_ADJUST_RESIZE, adjust())
            main.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // The landscape request must not take effect: portrait is what reads back.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
            assertEquals(Color.TRANSPARENT, main.window.statusBarColor)
            assertEquals(Color.TRANSPARENT, main.window.navigationBarColor)
            assertFalse(main.window.isNavigationBarContrastEnforced)
            // The failed push token request is dropped; elapsed lines count from MainActivity's restart.
            looper.idleFor(Duration.ofMillis(300))
            // For example, if creating and idling moved the clock 450 ms past created, line a logs
            // +450ms and line b logs +550ms, because idleFor advances the clock by exactly 100 ms.
            val elapsed = SystemClock.elapsedRealtime() - created
            StartupTracer.logElapsed("a")
            looper.idleFor(Duration.ofMillis(100))
            StartupTracer.logElapsed("b")
            val trace = ShadowLog.getLogsForTag("StartupTrace").map { it.msg }
            // The onCreate begin line at +0ms is fifth from last, so exactly two lines come
            // between it and a.
            assertEquals("[native +0ms] MainActivity.onCreate begin", trace[trace.size - 5])
            assertEquals(listOf("[native +${elapsed}ms] a", "[native +${elapsed + 100}ms] b"), trace.takeLast(2))
            // The WeChat API is registered on create and again on the refresh broadcast.
            fun registeredId(): String? {
                // Each send starts an activity whose wx_app_id extra tells which app id the api
                // was registered with.
                assertTrue(WechatShareModule.api!!.sendReq(SendAuth.Req()))
                return shadowOf(app).nextStartedActivity.getStringExtra("wx_app_id")
            }
            assertEquals(appId, registeredId())
            WechatShareModule.appId = "wx-refreshed"
            app.sendBroadcast(Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
            // The broadcast is delivered on the main looper, so the looper must be idled before
            // the id is checked.
            looper.idle()
            assertEquals("wx-refreshed", registeredId())
        } finally {
            SoftInputMode.setMode("adjustResize")
            WechatShareModule.appId = appId
        }
    }

    /**
     * Builds an ACTION_SEND intent. A stream string is registered with the shadow content resolver
     * as the content of its own URI and attached as EXTRA_STREAM, so the copied file should
     * contain the URI text itself.
     */
    private fun share(type: String, stream: String? = null, text: String? = null) = Intent(Intent.ACTION_SEND).setType(type).apply {
        text?.let { putExtra(Intent.EXTRA_TEXT, it) }
        stream?.let {
            shadowOf(app.contentResolver).registerInputStream(Uri.parse(it), it.byteInputStream())
            putExtra(Intent.EXTRA_STREAM, Uri.parse(it))
        }
    }

    private fun noteOf(uri: Uri) = uri.toString().substringBefore('?')

    @Test
    fun sharedTextLinksAndFilesOpenTheirNotes() {
        val text = "Hello & welcome #1"
        val created = SystemClock.uptimeMillis()
        val controller = Robolectric.buildActivity(MainActivity::class.java, share("text/plain", text = text)).setup()
        val main = shadowOf(controller.get())
        fun opened(): Uri {
            assertTrue(idleUntil { main.peekNextStartedActivity() != null })
            return main.nextStartedActivity.data!!
        }
        // Idles until 299 ms after creation; nothing may have opened by then, so the text note
        // opens no sooner than 300 ms after create.
        looper.idleFor(Duration.ofMillis(created + 299 - SystemClock.uptimeMillis()))
        assertNull(main.peekNextStartedActivity())
        assertEquals(listOf("mebot://mebot/text-note", text), opened().let { listOf(noteOf(it), it.getQueryParameter("text")) })
        // Delivering the same intent again must open nothing.
        controller.newIntent(controller.get().intent)
        assertNull(main.peekNextStartedActivity())
        val link = "https://example.com/a?b=1&c=2"
        controller.newIntent(share("text/plain", text = link))
        assertEquals(listOf("mebot://mebot/link-note", link), opened().let { listOf(noteOf(it), it.getQueryParameter("text")) })
        // Copies go to the external cache when there is one, and to the internal cache otherwise.
        val cache = (app.externalCacheDir ?: app.cacheDir).path
        // Each row gives the MIME type, the content URI, the expected note and a regex for the
        // copied name (base name, digits, eight word characters, extension); the audio URI has no
        // extension, so audio/mpeg yields voice_<digits>_<8 chars>.mp3.
        for ((type, uri, note, name) in listOf(
            listOf("image/png", "content://files.example/image/photo.png", "aimage-note", "photo_\\d+_\\w{8}\\.png"),
            listOf("audio/mpeg", "content://files.example/audio/voice", "avoice-note", "voice_\\d+_\\w{8}\\.mp3"),
            listOf("application/pdf", "content://files.example/doc/report.pdf", "afile-note", "report_\\d+_\\w{8}\\.pdf"),
        )) {
            controller.newIntent(share(type, stream = uri))
            val opened = opened()
            val file = File(opened.getQueryParameter("localPath")!!)
            assertEquals(listOf("mebot://mebot/$note", type, cache, uri), listOf(noteOf(opened), opened.getQueryParameter("mime"), file.parent, file.readText()))
            assertTrue(file.name, file.name.matches(Regex(name)))
        }
    }
}
