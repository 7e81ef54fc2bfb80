package com.velvira.mindos.rn.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import testsupport.JsPromise
import testsupport.idleUntil
import testsupport.jsModule
import testsupport.reactContext
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoThumbnailModuleTest {
    private fun thumbnail(source: String) =
        JsPromise().also { jsModule<VideoThumbnailModule>().generateVideoThumbnail(source, it); assertTrue(idleUntil { it.settled }) }

    @Test
    fun firstFrameBecomesACoverInTheCache() {
        val cache = reactContext().cacheDir
        val video = File(cache, "clip.mp4").path
        // The shadow retriever hands back this 64x36 bitmap for that source, scaled request
        // 512x512. That is why the cover's width is 64.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video), 0, 512, 512, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))

        for (source in listOf(video, "file://$video")) {
            val cover = File(Uri.parse(thumbnail(source).value as String).path!!)
            assertEquals(cache, cover.parentFile)
            assertTrue(cover.name.startsWith("video-cover-") && cover.name.endsWith(".jpg"))
            assertEquals(64, BitmapFactory.decodeFile(cover.path).width)
        }
        val noFrame = thumbnail(File(cache, "empty.mp4").path)
        assertNull(noFrame.code)
        assertNull(noFrame.value)
    }
}
