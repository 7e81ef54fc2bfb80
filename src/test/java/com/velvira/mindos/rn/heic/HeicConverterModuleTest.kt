/*
 * Checks that HEIC conversion decodes the source by its content and writes a JPEG beside it. The
 * JPEG keeps the base name with a lower-case .jpg extension, the source is kept, and the promise
 * resolves with the JPEG's path during the call itself, since no idle wait is made. The source
 * here is really a PNG, so decoding, not the extension, decides success.
 */
package com.velvira.mindos.rn.heic

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import testsupport.JsPromise
import testsupport.jsModule
import testsupport.reactContext
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HeicConverterModuleTest {
    @Test
    fun convertsBesideTheSourceAndRejectsAMissingFile() {
        // As on a device: a file that is not there does not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val module = jsModule<HeicConverterModule>()
        val source = File(reactContext().cacheDir, "IMG_1.heic")
        source.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val done = JsPromise().also { module.convertHeicToJpg(source.path, it) }
        val jpg = File(source.parent, "IMG_1.jpg")
        assertEquals(jpg.path, done.value)
        // FF D8 opens every JPEG, so the first two bytes show the output was re-encoded, not
        // copied. The width of 30 shows it kept the source size.
        assertEquals(listOf(0xFF, 0xD8), jpg.readBytes().take(2).map { it.toInt() and 0xFF })
        assertEquals(30, BitmapFactory.decodeFile(jpg.path).width)

        // another case or extension: the JPEG goes beside the source, which is kept
        val upper = File(source.parent, "IMG_2.HEIC").also { source.copyTo(it) }
        assertEquals(File(source.parent, "IMG_2.jpg").path, JsPromise().also { module.convertHeicToJpg(upper.path, it) }.value)
        assertArrayEquals(source.readBytes(), upper.readBytes())

        val missing = JsPromise().also { module.convertHeicToJpg(File(source.parent, "gone.heic").path, it) }
        assertEquals("HEIC_DECODE_ERROR", missing.code)
    }
}
