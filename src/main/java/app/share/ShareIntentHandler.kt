package app.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.util.UriUtils
import java.net.URLEncoder
import java.util.concurrent.Executors

object ShareIntentHandler {

    /**
     * A single worker runs the imports one at a time, in the order the shares arrive.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Finished imports are posted back here, so startActivity runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Both values are URL-encoded, and a null or blank MIME type adds no mime parameter; e.g. path
     * "/a b.m4a" with "audio/mp4" gives ...?localPath=%2Fa+b.m4a&mime=audio%2Fmp4.
     */
    private fun buildNoteUri(noteType: String, path: String, mimeType: String?): String {
        val enc = { value: String -> URLEncoder.encode(value, "UTF-8") }
        val mimeParam = mimeType?.takeIf { it.isNotBlank() }?.let { "&mime=${enc(it)}" } ?: ""
        return "mebot://mebot/$noteType?localPath=${enc(path)}$mimeParam"
    }

    private fun handleAudioShare(intent: Intent, context: Context) {
        val audioUri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        val mimeType = intent.type
        executor.execute { importAudioShare(context, audioUri, mimeType) }
    }

    private fun importAudioShare(context: Context, audioUri: Uri?, mimeType: String?) {
        val localPath = UriUtils.getPath(context, audioUri, mimeType, true)
        // A null or empty local path ends the share silently, and no note is opened.
        if (localPath.isNullOrEmpty()) {
            return
        }
        val uri = buildNoteUri("avoice-note", localPath, mimeType)
        mainHandler.post { openAudioNote(uri, context) }
    }

    private fun openAudioNote(uri: String, context: Context) {
        openNoteUri(uri, context)
    }

    private fun handleFileShare(intent: Intent, context: Context) {
        val fileUri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        val mimeType = intent.type
        executor.execute { importFileShare(context, fileUri, mimeType) }
    }

    private fun importFileShare(context: Context, fileUri: Uri?, mimeType: String?) {
        val localPath = UriUtils.getPath(context, fileUri, mimeType, true)
        if (localPath.isNullOrEmpty()) {
            return
        }
        val uri = buildNoteUri("afile-note", localPath, mimeType)
        mainHandler.post { openFileNote(uri, context) }
    }

    private fun openFileNote(uri: String, context: Context) {
        openNoteUri(uri, context)
    }

    private fun handleMultipleImages(intent: Intent, context: Context) {
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
    }

    private fun handleImageShare(intent: Intent, context: Context) {
        val imageUri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        val mimeType = intent.type
        executor.execute { importImageShare(context, imageUri, mimeType) }
    }

    private fun importImageShare(context: Context, imageUri: Uri?, mimeType: String?) {
        val localPath = UriUtils.getPath(context, imageUri, mimeType, true)
        if (localPath.isNullOrEmpty()) {
            return
        }
        val uri = buildNoteUri("aimage-note", localPath, mimeType)
        mainHandler.post { openImageNote(uri, context) }
    }

    private fun openImageNote(uri: String, context: Context) {
        openNoteUri(uri, context)
    }

    private fun handleTextShare(intent: Intent, context: Context) {
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        val uri = if (text.startsWith("http://") || text.startsWith("https://")) {
            "mebot://mebot/link-note?text=${URLEncoder.encode(text, "UTF-8")}"
        } else {
            "mebot://mebot/text-note?text=${URLEncoder.encode(text, "UTF-8")}"
        }
        openNoteUri(uri, context)
    }

    private fun openNoteUri(uri: String, context: Context) {
        // SINGLE_TOP with CLEAR_TOP reuses a running target activity instead of stacking a new
        // one, and the flag stops this intent from being routed again.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            putExtra("already_processed", true)
        }
        context.startActivity(intent)
    }

    fun handleShareIntent(intent: Intent?, context: Context) {
        if (intent == null) return
        // An intent is routed only once; the flag marks it as handled.
        if (intent.getBooleanExtra("already_processed", false)) {
            return
        }
        // The flag is set before routing, so a second call with the same intent object returns
        // early.
        intent.putExtra("already_processed", true)
        val action = intent.action
        val type = intent.type
        // A null type routes nothing; text/plain must match exactly, image/ and audio/ match by
        // prefix, and every other type goes to the file import.
        if (Intent.ACTION_SEND == action && type != null) {
            when {
                "text/plain" == type -> handleTextShare(intent, context)
                type.startsWith("image/") -> handleImageShare(intent, context)
                type.startsWith("audio/") -> handleAudioShare(intent, context)
                else -> {
                    handleFileShare(intent, context)
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
            if (type.startsWith("image/")) {
                handleMultipleImages(intent, context)
            }
        }
    }
}
