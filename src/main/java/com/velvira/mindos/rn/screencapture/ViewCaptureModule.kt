package com.velvira.mindos.rn.screencapture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.UIManagerHelper
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

class ViewCaptureModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun capture(reactTag: Int, options: ReadableMap?, promise: Promise) {
    // Android views must be read and drawn on the UI thread, so the whole capture runs there and
    // the bridge call returns before the promise settles.
    UiThreadUtil.runOnUiThread {
      // Declared outside try so finally can recycle it on success, rejection or exception; it
      // stays null if failure happens before allocation.
      var bitmap: Bitmap? = null
      try {
        val uiManager = UIManagerHelper.getUIManagerForReactTag(reactApplicationContext, reactTag)
        val view = uiManager?.resolveView(reactTag)
        if (view == null) {
          promise.reject(ERROR_VIEW_NOT_FOUND, "View not found for reactTag=$reactTag")
          return@runOnUiThread
        }

        val width = view.width
        val height = view.height
        // createBitmap needs positive dimensions, so a zero-sized view is rejected here.
        if (width <= 0 || height <= 0) {
          promise.reject(ERROR_INVALID_SIZE, "View has invalid size ${width}x$height")
          return@runOnUiThread
        }

        fun optString(key: String) = options?.let { if (it.hasKey(key)) it.getString(key) else null }
        // Any value other than jpg or jpeg, including unknown ones, ends up as PNG.
        val format = optString("format")?.lowercase() ?: "png"
        val result = optString("result") ?: "tmpfile"
        // Maps 0.0–1.0 to compress's 0–100 scale; e.g. 0.853 becomes 85.3 and then 85, while 1.7
        // is clamped to 1.0 and becomes 100. PNG encoding ignores it.
        val quality = (options?.let { if (it.hasKey("quality")) it.getDouble("quality") else 1.0 } ?: 1.0)
          .coerceIn(0.0, 1.0)
          .times(100)
          .roundToInt()
        // A non-positive maxDimension such as 0 becomes null, which means no scaling.
        val maxDimension = if (options?.hasKey("maxDimension") == true) {
          options.getDouble("maxDimension").roundToInt().takeIf { it > 0 }
        } else {
          null
        }

        val scale = when {
          // Capped at 1 so small views are never enlarged; e.g. 1080x2400 with maxDimension 600
          // gives 0.25 and a 270x600 target.
          maxDimension != null -> minOf(1f, maxDimension / max(width, height).toFloat())
          else -> 1f
        }
        // The floor of 1 keeps thin views valid after rounding; e.g. 3px wide at scale 0.1 rounds
        // to 0 and becomes 1.
        val targetWidth = maxOf(1, (width * scale).roundToInt())
        val targetHeight = maxOf(1, (height * scale).roundToInt())
        val targetFormat = if (format == "jpg" || format == "jpeg") {
          Bitmap.CompressFormat.JPEG
        } else {
          Bitmap.CompressFormat.PNG
        }

        bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (scale < 1f) {
          // The canvas is scaled rather than the view, so draw paints the full-size view into the
          // smaller bitmap.
          canvas.scale(scale, scale)
        }
        view.draw(canvas)

        val output = ByteArrayOutputStream()
        val compressed = bitmap.compress(targetFormat, quality, output)
        if (!compressed) {
          promise.reject(ERROR_ENCODE_FAILED, "Failed to encode bitmap")
          return@runOnUiThread
        }

        // Base64 results carry the output size as "width:height|data".
        if (result == "base64") {
          val base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
          // E.g. 270:600 followed by a bar and the encoded bytes.
          promise.resolve("${targetWidth}:$targetHeight|$base64")
          return@runOnUiThread
        }

        val extension = if (targetFormat == Bitmap.CompressFormat.JPEG) "jpg" else "png"
        // A missing or blank fileName falls back to a timestamped name. The extension always
        // follows the chosen format.
        val fileName = optString("fileName")?.takeIf { it.isNotBlank() }
          ?: "view_capture_${System.currentTimeMillis()}"
        val cacheDir = reactApplicationContext.cacheDir
        val file = File(cacheDir, "$fileName.$extension")
        // Canonical paths resolve .. segments, so a name like ../x that escapes the cache
        // directory is rejected. The trailing separator stops a sibling directory that shares the
        // prefix from passing.
        if (!file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
          promise.reject(ERROR_IO_FAILED, "Invalid fileName: $fileName")
          return@runOnUiThread
        }
        file.outputStream().use { stream -> output.writeTo(stream) }
        promise.resolve("file://${file.absolutePath}")
      } catch (error: Throwable) {
        // Throwable also catches errors such as OutOfMemoryError from large bitmaps. The message
        // may be null.
        promise.reject(ERROR_IO_FAILED, error.message, error)
      } finally {
        bitmap?.recycle()
      }
    }
  }

  companion object {
    const val NAME = "ViewCapture"
    private const val ERROR_VIEW_NOT_FOUND = "E_CAPTURE_VIEW_NOT_FOUND"
    private const val ERROR_INVALID_SIZE = "E_CAPTURE_INVALID_SIZE"
    private const val ERROR_ENCODE_FAILED = "E_CAPTURE_ENCODE_FAILED"
    private const val ERROR_IO_FAILED = "E_CAPTURE_IO_FAILED"
  }
}
