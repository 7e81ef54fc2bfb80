/*
 * Turns a Uri into a local file path. getPath is the only public entry: a non-content Uri just
 * yields its path, while a content Uri is either copied into the app cache or looked up through
 * the Documents and MediaStore providers. A copy is named from the display name or the last path
 * segment, cleaned of invalid characters and given an extension derived from the MIME type.
 * Failures are logged and turned into null rather than thrown.
 */
package app.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

object UriUtils {

    /**
     * Builds a timestamp name, so audio/mpeg at millis 123 gives "shared_123.mp3", and no
     * extension gives "shared_123".
     */
    private fun generateFileName(context: Context, uri: Uri, mimeType: String?): String {
        val ext = resolveExtension(context, uri, mimeType)
        val suffix = if (ext.isNullOrEmpty()) "" else ".$ext"
        return "shared_${System.currentTimeMillis()}$suffix"
    }

    /**
     * Splits at the first dot, so "a.tar.gz" becomes "a_<millis>_<8 uuid chars>.tar.gz", and
     * repeated copies of one name never overwrite each other. A leading dot such as ".nomedia"
     * counts as part of the base.
     */
    private fun createUniqueFile(dir: File, name: String): File {
        val safeName = sanitizeFileName(name)
        val firstDot = safeName.indexOf('.')
        val baseName = if (firstDot > 0) safeName.substring(0, firstDot) else safeName
        val extension = if (firstDot > 0) safeName.substring(firstDot) else ""
        val token = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        return File(dir, "${baseName}_$token$extension")
    }

    /**
     * Prefers the external cache and falls back to internal, returning null only when both are
     * missing. The input stream is not closed here; the caller owns it. A write failure propagates
     * to the caller.
     */
    private fun copyToCache(context: Context, input: InputStream, name: String): File? {
        val cacheDir = context.externalCacheDir ?: context.cacheDir
        if (cacheDir == null) {
            return null
        }
        val outputFile = createUniqueFile(cacheDir, name)
        FileOutputStream(outputFile).use { output ->
            val buffer = ByteArray(8 * 1024)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                output.write(buffer, 0, read)
            }
            output.flush()
        }
        return outputFile
    }

    /**
     * Only the part after the last slash is checked for a dot, so "song" with audio/mpeg becomes
     * "song.mp3" while "song.m4a" is kept.
     */
    private fun appendExtension(context: Context, uri: Uri, name: String, mimeType: String?): String {
        val base = name.substringAfterLast('/')
        if (base.contains('.')) {
            return name
        }
        val ext = resolveExtension(context, uri, mimeType)
        return if (ext.isNullOrEmpty()) name else "$name.$ext"
    }

    /**
     * An exception while checking counts as a missing file.
     */
    private fun fileExists(path: String): Boolean {
        return try {
            File(path).exists()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Always returns a name: first the provider's display name, then the Uri's last segment, then
     * a generated name, each sanitized and given an extension.
     */
    private fun queryDisplayName(context: Context, uri: Uri, mimeType: String?): String {
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val name = getCursorString(cursor, OpenableColumns.DISPLAY_NAME)
                    if (!name.isNullOrBlank()) {
                        return appendExtension(context, uri, sanitizeFileName(name), mimeType)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(
                "UriUtils",
                "query display name failed",
                uri.toString(),
                e.javaClass.simpleName,
                e.message.orEmpty()
            )
        }
        // A decoded segment such as "primary:Music/x" is cut to "x" here.
        val lastSegment = uri.lastPathSegment?.substringAfterLast('/')
        val fallbackBase = if (lastSegment.isNullOrBlank()) {
            generateFileName(context, uri, mimeType)
        } else {
            lastSegment
        }
        return appendExtension(context, uri, sanitizeFileName(fallbackBase), mimeType)
    }

    private fun getDocumentId(uri: Uri): String? {
        return try {
            DocumentsContract.getDocumentId(uri)
        } catch (e: Exception) {
            Logger.logError(
                "UriUtils",
                "get document id failed",
                uri.toString(),
                e.javaClass.simpleName,
                e.message.orEmpty()
            )
            null
        }
    }

    // Known audio types first, then the system MIME table
    private fun resolveExtension(context: Context, uri: Uri, mimeType: String?): String? {
        // A non-blank caller MIME type wins over the resolver's type; the known audio types are
        // matched case-insensitively before the system table is asked.
        var type = mimeType?.takeIf { it.isNotBlank() } ?: context.contentResolver.getType(uri)
        var lowerType = type?.lowercase()
        return when (lowerType) {
            "audio/mpeg" -> "mp3"
            "audio/aac", "audio/aacp" -> "aac"
            "audio/m4a", "audio/mp4", "audio/x-m4a" -> "m4a"
            "audio/amr", "audio/amr-wb", "audio/amr-wb+" -> "amr"
            "audio/3gpp" -> "3gp"
            "audio/ogg" -> "ogg"
            "audio/opus" -> "opus"
            "audio/wav", "audio/x-wav", "audio/vnd.wave" -> "wav"
            "audio/flac", "audio/x-flac" -> "flac"
            else -> null
        } ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(type)?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns the cached copy's path, or null when the Uri has no authority, the stream cannot be
     * opened, or copying throws.
     */
    private fun copyContentUri(context: Context, uri: Uri, name: String?, mimeType: String?): String? {
        val base = if (name.isNullOrBlank()) {
            generateFileName(context, uri, mimeType)
        } else {
            name
        }
        val safeName = sanitizeFileName(base)
        if (uri.authority == null) {
            return null
        }
        try {
            // openInputStream returning null skips the copy and reaches the final null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                return copyToCache(context, input, safeName)?.path
            }
        } catch (e: Exception) {
            Logger.logError(
                "UriUtils",
                "copy content uri failed",
                uri.toString(),
                e.javaClass.simpleName,
                e.message.orEmpty()
            )
        }
        return null
    }

    /**
     * A column missing from the cursor gives index -1 and a null result instead of an exception.
     */
    private fun getCursorString(cursor: Cursor, columnName: String): String? {
        val index = cursor.getColumnIndex(columnName)
        return if (index >= 0) cursor.getString(index) else null
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * Uris from this authority are always copied by resolveContentPath rather than queried for a
     * path.
     */
    private fun isGooglePhotosUri(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Reads the DATA column of the first row and returns it only when that file exists on disk, so
     * callers can fall back to copying.
     */
    private fun queryFilePath(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val path = getCursorString(cursor, MediaStore.Images.Media.DATA)
                    if (!path.isNullOrBlank() && fileExists(path)) {
                        return path
                    }
                }
            }
        } catch (e: Exception) {
            Logger.logError(
                "UriUtils",
                "query file path failed",
                uri.toString(),
                e.javaClass.simpleName,
                e.message.orEmpty()
            )
        }
        return null
    }

    /**
     * Tries cheap path lookups before copying. Photos content is copied straight away, document
     * Uris get their provider-specific lookup, and a generic DATA query follows.
     */
    private fun resolveContentPath(context: Context, uri: Uri, mimeType: String?): String? {
        if (isGooglePhotosUri(uri)) {
            return copyContentUri(context, uri, queryDisplayName(context, uri, mimeType), mimeType)
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (isMediaDocument(uri)) {
                // A null from the specific lookup does not return; control falls through to the
                // generic query on the original Uri.
                getMediaDocumentPath(context, uri)?.let { return it }
            } else if (isDownloadsDocument(uri)) {
                getDownloadsPath(context, uri)?.let { return it }
            }
        }
        val filePath = queryFilePath(context, uri, null, null)
        if (filePath == null) {
            // Copying is the last resort when no existing file path was found.
            return copyContentUri(context, uri, queryDisplayName(context, uri, mimeType), mimeType)
        }
        return filePath
    }

    /**
     * An id like "raw:/storage/x.pdf" returns that path if the file exists. Otherwise a numeric id
     * is tried against the three download tables in order, and the first existing path wins.
     */
    private fun getDownloadsPath(context: Context, uri: Uri): String? {
        val id = getDocumentId(uri) ?: return null
        if (id.startsWith("raw:")) {
            val rawPath = id.removePrefix("raw:")
            if (rawPath.isNotBlank() && fileExists(rawPath)) {
                return rawPath
            }
        }
        // Non-numeric ids, including a raw path whose file is missing, end here with null.
        val docId = id.toLongOrNull() ?: return null
        val contentUris = listOf(
            "content://downloads/public_downloads",
            "content://downloads/all_downloads",
            "content://downloads/my_downloads"
        )
        for (base in contentUris) {
            val contentUri = ContentUris.withAppendedId(Uri.parse(base), docId)
            val path = queryFilePath(context, contentUri, null, null)
            if (path != null) {
                return path
            }
        }
        return null
    }

    /**
     * An id like "image:42" splits into type "image" and id "42", then queries the external Images
     * table with _id = 42. Types other than image, video and audio give null.
     */
    private fun getMediaDocumentPath(context: Context, uri: Uri): String? {
        val id = getDocumentId(uri) ?: return null
        val parts = id.split(":", limit = 2)
        if (parts.size < 2) {
            return null
        }
        val type = parts[0]
        val docId = parts[1]
        val contentUri = when (type) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> null
        }
        if (contentUri == null) {
            return null
        }
        return queryFilePath(context, contentUri, "_id=?", arrayOf(docId))
    }

    /**
     * Keeps the part after the last slash and replaces \ / : * ? " < > | with underscores, so
     * "a:b?.mp3" becomes "a_b_.mp3". A blank result becomes a timestamp name.
     */
    private fun sanitizeFileName(name: String): String {
        val base = name.substringAfterLast('/')
        val invalid = Regex("[\\\\/:*?\"<>|]")
        val cleaned = base.replace(invalid, "_")
        return if (cleaned.isBlank()) "shared_${System.currentTimeMillis()}" else cleaned
    }

    /**
     * Returns null when the context or Uri is null.
     */
    fun getPath(context: Context?, uri: Uri?, mimeType: String?, preferCopy: Boolean): String? {
        if (context == null || uri == null) {
            return null
        }
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            // With preferCopy set, copying is tried first, and path resolution runs only if the
            // copy fails.
            if (preferCopy) {
                val copied = copyContentUri(context, uri, queryDisplayName(context, uri, mimeType), mimeType)
                if (copied != null) {
                    return copied
                }
                return resolveContentPath(context, uri, mimeType)
            }
            return resolveContentPath(context, uri, mimeType)
        }
        // For file and other schemes the raw path is made absolute; a Uri without a path gives
        // null.
        return uri.path?.let { File(it).absolutePath }
    }
}
