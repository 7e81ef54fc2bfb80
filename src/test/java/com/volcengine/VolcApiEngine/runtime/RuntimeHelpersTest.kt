/*
 * Robolectric tests for two areas. The first is JsonHelper's conversions between fastjson values,
 * org.json values and Java maps and lists. The second is AssetHelper's image loading from a file
 * path, a file URI or HTTP. Each image test goes through load(), which gets a task from
 * tryResolveReactImageResource, records the error and bitmap in a callback, starts the task and
 * waits on a latch for up to ten seconds. That way the asynchronous result can be asserted in
 * order. The images are a 3×2 PNG, either written to the app cache or sent by a one-shot loopback
 * server running on its own thread.
 */
package com.volcengine.VolcApiEngine.runtime

import android.graphics.Bitmap
import android.os.Looper
import com.alibaba.fastjson.JSON
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.TreeMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RuntimeHelpersTest {
    enum class Kind { A, B }
    class Bean { var kind = Kind.B; var n = 2 }

    @Test
    fun convertsFastjsonToOrgJsonAndJava() {
        val source = JSON.parseObject("""{"s":"x","n":1.5,"b":true,"z":null,"o":{"k":[1,{"m":2}]},"a":[3,"t"]}""")
        val org = JsonHelper.convertToOrgJsonObject(source)
        // A JSON null comes out as JSONObject.NULL, so the org.json object keeps the key "z"
        // instead of dropping it.
        assertEquals("x", org.get("s")); assertEquals(true, org.get("b")); assertSame(JSONObject.NULL, org.get("z"))
        val nested = org.get("o") as JSONObject
        assertEquals(2, ((nested.get("k") as JSONArray).get(1) as JSONObject).get("m"))

        val map = JsonHelper.convertToJavaMap(source, TreeMap::class.java)
        assertTrue(map is TreeMap<*, *>)
        // The TreeMap orders the keys alphabetically, and "z" is kept even though its value is
        // null.
        assertEquals(listOf("a", "b", "n", "o", "s", "z"), map.keys.toList())
        // Only the top level becomes a Java map; nested objects and arrays come back as org.json
        // containers.
        assertTrue(map["o"] is JSONObject && map["a"] is JSONArray)
        // Asking for the Map interface gives a HashMap.
        assertTrue(JsonHelper.convertToJavaMap(source, Map::class.java) is HashMap<*, *>)
        val array = JsonHelper.convertToObjectArrayList(source.getJSONArray("a"))
        assertEquals(listOf(3, "t"), array.toList())
        assertEquals("[3,\"t\",{\"m\":2}]", JsonHelper.convertToOrgJsonArray(JSON.parseArray("""[3,"t",{"m":2}]""")).toString())
        try {
            // AssertionError is not a RuntimeException, so if no exception is thrown it escapes
            // the catch and fails the test.
            JsonHelper.convertToJavaMap(source, List::class.java); throw AssertionError("not a map accepted")
        } catch (e: RuntimeException) {
            assertEquals("invalid class:java.util.List", e.message)
        }

        // Bean's kind is B, the second constant of Kind, so "kind":1 shows that enums are written
        // by their ordinal.
        assertEquals("""{"kind":1,"n":2}""", JsonHelper.getJsonString(Bean()))
        assertEquals(2, JsonHelper.toJSONObject(Bean()).getIntValue("n"))
    }

    private fun load(value: Any?): Pair<Exception?, Bitmap?> {
        // The non-null assertion fits because unsupported values give null instead of a task, as
        // the checks after the missing-file case show.
        val task = AssetHelper.tryResolveReactImageResource(value)!!
        val latch = CountDownLatch(1)
        var result: Pair<Exception?, Bitmap?> = null to null
        task.setCallback { ex, bitmap -> result = ex to bitmap; latch.countDown() }
        task.start()
        assertTrue("no callback", latch.await(10, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun loadsImageFromFileUriAndPathAndReportsMissingFile() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "pic.png")
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", file)
        for (value in listOf(JSONObject().put("uri", "file://${file.path}"), com.alibaba.fastjson.JSONObject(mapOf("uri" to file.path)))) {
            val (ex, bitmap) = load(value)
            assertNull(ex)
            assertEquals(3 to 2, bitmap!!.width to bitmap.height)
        }
        val (ex, bitmap) = load(JSONObject().put("uri", file.path + ".gone"))
        // A missing file is reported through the callback as a FileNotFoundException, with no
        // bitmap.
        assertTrue(ex is FileNotFoundException)
        assertNull(bitmap)
        assertNull(AssetHelper.tryResolveReactImageResource(JSONObject()))
        assertNull(AssetHelper.tryResolveReactImageResource("file:///x.png"))
    }

    @Test
    fun loadsImageOverHttpAndClosesTheConnection() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var closedByClient = false
            val serving = thread {
                server.accept().use { socket ->
                    socket.soTimeout = 3000
                    val input = socket.getInputStream()
                    val request = StringBuilder()
                    // The request is read one byte at a time until the blank line that ends the
                    // headers; a GET carries no body.
                    while (!request.endsWith("\r\n\r\n")) request.append(input.read().toChar())
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: ${png.size}\r\n\r\n".toByteArray() + png)
                    // After the response, a read of -1 means the client closed the socket; hitting
                    // the 3000 ms timeout means it kept the socket open.
                    closedByClient = try { input.read() == -1 } catch (e: SocketTimeoutException) { false }
                }
            }
            val (ex, bitmap) = load(JSONObject().put("uri", "http://localhost:${server.localPort}/pic.png"))
            assertNull(ex)
            assertEquals(3 to 2, bitmap!!.width to bitmap.height)
            // Joining first ensures the server thread has finished writing closedByClient before
            // it is checked.
            serving.join()
            assertTrue(closedByClient)
        }
    }
}
