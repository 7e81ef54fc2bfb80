/*
 * Checks UriUtils.getPath: a file URI gives its path, a content URI is copied into a file named
 * from the provider, and missing input gives null.
 */
package app.util

import android.net.Uri
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UriUtilsTest {
    @Test
    fun filePathContentCopyNamedByProviderAndNullOnMissingInput() {
        val context = RuntimeEnvironment.getApplication()
        // The space stays decoded in the returned path.
        assertEquals("/sdcard/a b.txt", UriUtils.getPath(context, Uri.fromFile(File("/sdcard/a b.txt")), null, true))
        val uri = Uri.parse("content://docs.example/item/42")
        // Fake provider row: DISPLAY_NAME at column 0 is memo:1, and every other column is
        // missing.
        shadowOf(context.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(columnName: String?) = if (columnName == OpenableColumns.DISPLAY_NAME) 0 else -1
            override fun getString(columnIndex: Int) = "memo:1"
            override fun close() {}
        })
        // What the copy must contain.
        shadowOf(context.contentResolver).registerInputStream(uri, "abc".byteInputStream())
        val copy = File(UriUtils.getPath(context, uri, "audio/x-m4a", true)!!)
        // memo:1 becomes memo_1, followed by digits, eight word characters and the .m4a extension
        // taken from audio/x-m4a.
        assertTrue(copy.name, copy.name.matches(Regex("memo_1_\\d+_\\w{8}\\.m4a")))
        assertEquals("abc", copy.readText())
        // A null context or a null URI gives null instead of throwing.
        assertNull(UriUtils.getPath(null, uri, null, true))
        assertNull(UriUtils.getPath(context, null, null, true))
        // An unreadable stream and no path from the provider give null.
        assertNull(UriUtils.getPath(context, Uri.parse("content://docs.example/item/43"), null, true))
    }
}
