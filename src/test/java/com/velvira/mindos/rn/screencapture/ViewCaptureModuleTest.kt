/*
 * Captures a view found by its React tag, here the plain view id, after layout has given it a
 * size. Options travel as a ReadableMap. The promise settles later, so each capture idles until it
 * does.
 */
package com.velvira.mindos.rn.screencapture

import android.util.Base64
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.facebook.react.bridge.Arguments
import com.velvira.mindos.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.JsPromise
import testsupport.idleUntil
import testsupport.jsModule
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewCaptureModuleTest {
    private fun capture(tag: Int, vararg options: Pair<String, Any>): JsPromise {
        // Strings go in with putString and every other value as a double. format, result and
        // fileName are strings; quality and maxDimension are numbers.
        val map = Arguments.createMap().apply { options.forEach { (k, v) -> if (v is String) putString(k, v) else putDouble(k, (v as Number).toDouble()) } }
        return JsPromise().also { jsModule<ViewCaptureModule>().capture(tag, map, it); assertTrue(idleUntil { it.settled }) }
    }

    @Test
    fun capturesTheViewOfAReactTag() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = View(activity).apply { id = 42 }
        activity.addContentView(view, LayoutParams(40, 20))
        assertTrue(idleUntil { view.width == 40 })

        val png = capture(42, "fileName" to "shot")
        val file = File(activity.cacheDir, "shot.png")
        assertEquals("file://" + file.path, png.value)
        assertEquals("PNG", String(file.readBytes(), 1, 3))

        // maxDimension 20 scales the 40x20 view to 20x10, keeping its ratio. The base64 result
        // comes back as the size and the data joined by |, and a JPEG's second byte is D8.
        val jpg = capture(42, "format" to "JPG", "result" to "base64", "quality" to 0.8, "maxDimension" to 20)
        val (size, data) = (jpg.value as String).split("|")
        assertEquals("20:10", size)
        assertEquals(0xD8, Base64.decode(data, 0)[1].toInt() and 0xFF)

        assertEquals("E_CAPTURE_VIEW_NOT_FOUND", capture(7).code)
        // A file name climbing out with ../ rejects as an I/O failure.
        assertEquals("E_CAPTURE_IO_FAILED", capture(42, "fileName" to "../shot").code)
    }
}
