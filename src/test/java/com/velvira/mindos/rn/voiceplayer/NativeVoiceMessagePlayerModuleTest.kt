/*
 * Plays voice messages through the player bridge, which reports progress as events whose map
 * carries playbackId and type; the tests read those events per playback id. A generated WAV file
 * plays to its end, can change rate and can be stopped. A missing file or bad options show how
 * errors surface: bad options reject the promise, while a load failure arrives as an error event.
 */
package com.velvira.mindos.rn.voiceplayer

import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.JsPromise
import testsupport.idleUntil
import testsupport.jsEvents
import testsupport.jsModule
import testsupport.reactContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class NativeVoiceMessagePlayerModuleTest {
    private val player by lazy { jsModule<NativeVoiceMessagePlayerModule>() }
    private lateinit var events: MutableList<Pair<String, Any?>>

    @Before
    fun listen() {
        events = jsEvents()
    }

    /**
     * Keeps, in order, the event types of one playback.
     */
    private fun types(id: String) = events.map { it.second as Map<*, *> }.filter { it["playbackId"] == id }.map { it["type"] }

    private fun play(id: String, url: String) = JsPromise().also {
        player.play(Arguments.createMap().apply { putString("playbackId", id); putString("url", url) }, it)
    }

    /** Five seconds of 8 kHz mono 16-bit silence. */
    private fun wav(): String {
        // 8000 samples a second at 2 bytes each for 5 s gives 80000 data bytes. The header records
        // a byte rate of 16000, a block size of 2 and 16 bits per sample. The RIFF size is the
        // 44-byte header less its first 8 bytes, plus the data.
        val bytes = 80000
        val data = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + bytes)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(bytes)
        return File(reactContext().cacheDir, "voice.wav").apply { writeBytes(data.array()) }.path
    }

    @Test
    fun playsToTheEndAndStopsOnRequest() {
        val file = wav()
        assertEquals(null, play("a", file).code)
        assertTrue(idleUntil(20000) { "playing" in types("a") })
        assertEquals(true, JsPromise().also { player.isPlaying("a", it) }.value)
        assertEquals(true, JsPromise().also { player.setPlaybackRate("a", 1.5, it) }.value)
        assertEquals("invalid_playback_rate", JsPromise().also { player.setPlaybackRate("a", 0.0, it) }.code)
        assertTrue(idleUntil(20000) { "ended" in types("a") })
        assertEquals("loading", types("a").first())
        assertEquals(false, JsPromise().also { player.isPlaying("a", it) }.value)

        play("b", file)
        assertTrue(idleUntil(20000) { "playing" in types("b") })
        // After a has ended, stopping it reports false. Stopping the live b reports true, and the
        // 300 ms wait shows that no event follows stopped.
        assertEquals(false, JsPromise().also { player.stop("a", it) }.value)
        assertEquals(true, JsPromise().also { player.stop("b", it) }.value)
        assertEquals("stopped", types("b").last())
        idleUntil(300) { false }
        assertEquals("stopped", types("b").last())
    }

    @Test
    fun missingFileGivesAnErrorEventAndBadOptionsReject() {
        assertEquals("invalid_options", play("", "/voice.m4a").code)
        play("c", File(reactContext().cacheDir, "missing.m4a").path)
        assertTrue(idleUntil(20000) { "error" in types("c") })
        val error = events.last().second as Map<*, *>
        assertEquals(listOf("loading", "error"), types("c").distinct())
        assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", (error["extra"] as Map<*, *>)["code"])
    }
}
