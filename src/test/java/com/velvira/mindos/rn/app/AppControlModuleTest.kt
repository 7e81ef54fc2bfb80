/*
 * Drives the app-control bridge against a real MainActivity under Robolectric. It covers the
 * soft-input mode, a startup trace in the log, moving the task to the back and finishing it;
 * before any activity exists, exitApp does nothing and does not throw. A second test exports a log
 * file and checks that a JS console file is appended only when it lies inside the cache.
 */
package com.velvira.mindos.rn.app

import android.view.WindowManager.LayoutParams
import com.velvira.mindos.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import testsupport.JsPromise
import testsupport.idleUntil
import testsupport.jsModule
import testsupport.reactContext
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppControlModuleTest {
    private val module by lazy { jsModule<AppControlModule>() }

    /**
     * Runs the export and waits for the promise. It requires the resolved path to sit directly in
     * cacheDir/debug_logs before returning the file's text.
     */
    private fun export(consoleUrl: String?): String {
        val promise = JsPromise().also { module.exportLogcatFile(consoleUrl, it) }
        assertTrue(idleUntil { promise.settled })
        val file = File(promise.value as String)
        assertEquals(File(reactContext().cacheDir, "debug_logs"), file.parentFile)
        return file.readText()
    }

    @Test
    fun actsOnTheCurrentActivity() {
        module.exitApp() // no activity yet: nothing to act on
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        module.setWindowSoftInputMode("adjustPan")
        // Only the adjust bits are compared, so other soft-input flags on the window do not
        // matter. A name other than adjustPan, such as anything, gives resize.
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.window.attributes.softInputMode and LayoutParams.SOFT_INPUT_MASK_ADJUST)
        module.setWindowSoftInputMode("anything")
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.window.attributes.softInputMode and LayoutParams.SOFT_INPUT_MASK_ADJUST)
        module.logStartupTrace("js ready")
        assertTrue(ShadowLog.getLogsForTag("StartupTrace").last().msg.endsWith("ms] js ready"))
        module.moveToBackground()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        module.exitApp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exportsLogFileWithTheJsConsoleFromTheCacheOnly() {
        val cache = reactContext().cacheDir
        val console = File(cache, "console.log").apply { writeText("JS: hello") }
        assertTrue(export("file://" + console.path).endsWith("===== js_console =====\nJS: hello"))
        File(reactContext().filesDir, "secret.txt").writeText("secret")
        // The ../ path resolves to a file that really exists under filesDir, yet the export shows
        // <empty>, because the console is read only from within the cache.
        assertTrue(export("file://$cache/../files/secret.txt").endsWith("===== js_console =====\n<empty>"))
    }
}
