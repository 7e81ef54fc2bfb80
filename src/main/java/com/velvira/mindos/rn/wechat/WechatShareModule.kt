package com.velvira.mindos.rn.wechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import app.share.NotificationResources
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WechatShareModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Nothing in this class assigns api, so it must be set from outside before any share or launch
     * call. While it is null, sends reject with SHARE_FAILED or WX_API_NOT_INITIALIZED.
     */
    companion object {
        var appId: String = "YOUR_WECHAT_APP_ID"
        var api: IWXAPI? = null
        /**
         * Byte and pixel caps. Thumbs are capped at 32 KB, the full shared image at 512 KB, and
         * decoding keeps the longest side near 2048 px.
         */
        private const val WECHAT_THUMB_DATA_MAX_BYTES = 32_768
        private const val WECHAT_IMAGE_DATA_MAX_BYTES = 524_288
        private const val WECHAT_IMAGE_DECODE_MAX_DIMENSION = 2048
    }

    override fun getName(): String {
        return "RNWeixinShare"
    }

    /**
     * Accepts null and already-recycled bitmaps, so finally blocks can call it without checking
     * state first.
     */
    private fun recycleBitmap(bitmap: Bitmap?) {
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    /**
     * Returns a power-of-two sample size that brings the longest side to at most maxDimension. For
     * example, 5000x3000 with a cap of 2048 tries 5000, then 2500, then 1250, and returns 4.
     * Non-positive input, such as the -1 bounds left by a failed decode, yields 1.
     */
    private fun calculateInSampleSize(
        width: Int,
        height: Int,
        maxDimension: Int
    ): Int {
        if (width <= 0 || height <= 0 || maxDimension <= 0) return 1
        var sampleSize = 1
        var maxSide = maxOf(width, height)
        while (maxSide / sampleSize > maxDimension) {
            sampleSize *= 2
        }
        return sampleSize
    }

    // Lowers JPEG quality first, then shrinks the bitmap step by step, until the data fits maxBytes.
    internal fun compressBitmap(bitmap: Bitmap, maxBytes: Int): ByteArray {
        // bmp starts as the caller's bitmap and later points at scaled copies. The caller's bitmap
        // is never recycled here, so it can be compressed again, as shareImage does.
        val baos = ByteArrayOutputStream()
        var bmp: Bitmap = bitmap

        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        var options = 100
        // Quality steps down 100, 90, … 10 and stops at 10, even if the output is still over
        // maxBytes.
        while (baos.size() > maxBytes && options > 10) {
            options -= 10
            baos.reset()
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos)
        }

        if (baos.size() > maxBytes) {
            var scale = 0.9f
            // Each pass scales the current bmp rather than the original, so shrinking compounds. A
            // 1000 px side becomes 900, then 720, then 504, as scale drops from 0.9.
            while (baos.size() > maxBytes && scale > 0.1f) {
                val scaled = Bitmap.createScaledBitmap(
                    bmp,
                    (bmp.width * scale).toInt(),
                    (bmp.height * scale).toInt(),
                    true
                )
                // Frees the previous scaled copy but never the caller's bitmap.
                if (bmp !== bitmap) {
                    recycleBitmap(bmp)
                }
                bmp = scaled
                baos.reset()
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)

                // Every new size restarts the quality search at 100, so each size gets its best
                // quality that fits.
                options = 100
                while (baos.size() > maxBytes && options > 10) {
                    options -= 10
                    baos.reset()
                    bmp.compress(Bitmap.CompressFormat.JPEG, options, baos)
                }

                if (baos.size() <= maxBytes) break
                scale -= 0.1f
            }
        }

        // If no attempt fits, the last and smallest encoding is still returned, so the result can
        // exceed maxBytes.
        if (bmp !== bitmap) {
            recycleBitmap(bmp)
        }
        return baos.toByteArray()
    }

    /**
     * Fetches a remote image over an HttpURLConnection wrapped by Firebase Performance. Caller
     * headers are copied, and null values are skipped. The stream is decoded and the bitmap
     * compressed. The connection is disconnected in every case, including failure.
     */
    private fun downloadAndCompressImage(
        imageUrl: String,
        headers: ReadableMap?,
        maxBytes: Int = WECHAT_THUMB_DATA_MAX_BYTES
    ): ByteArray {
        val connection = FirebasePerfUrlConnection.instrument(URL(imageUrl).openConnection()) as HttpURLConnection
        try {
            headers?.let {
                val iterator = it.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    val value = it.getString(key)
                    if (value != null) {
                        connection.setRequestProperty(key, value)
                    }
                }
            }
            // Set after the caller's headers, so it replaces any Accept-Encoding value they
            // supplied.
            connection.setRequestProperty("Accept-Encoding", "gzip, br")
            connection.connect()

            val inputStream = connection.inputStream
            // Returns null when the body isn't a decodable image, which leads to the IOException
            // below.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()

            if (bitmap != null) {
                try {
                    return compressBitmap(bitmap, maxBytes)
                } finally {
                    recycleBitmap(bitmap)
                }
            }

            throw IOException("Failed to decode image stream")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Draws the logo drawable into an ARGB bitmap at its intrinsic size. If the drawable is
     * missing, it falls back to a blank 100x100 bitmap. The result is compressed to the thumb cap.
     */
    private fun getDefaultAppLogo(): ByteArray {
        val drawable = ContextCompat.getDrawable(
            reactApplicationContext,
            NotificationResources.appLogo
        )
        val bitmap = if (drawable != null) {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            ).also {
                val canvas = Canvas(it)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        } else {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        }

        try {
            return compressBitmap(bitmap, WECHAT_THUMB_DATA_MAX_BYTES)
        } finally {
            recycleBitmap(bitmap)
        }
    }

    /**
     * Uses two passes. The first reads only the dimensions, with no pixel memory. The second
     * decodes with a sample size from calculateInSampleSize in RGB_565, which takes two bytes per
     * pixel. Returns null if the file can't be decoded.
     */
    internal fun decodeBitmapForShare(path: String, maxDimension: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(path, bounds)

        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.RGB_565
            inSampleSize = calculateInSampleSize(
                bounds.outWidth,
                bounds.outHeight,
                maxDimension
            )
        }

        return BitmapFactory.decodeFile(path, options)
    }

    internal fun loadAndCompressImage(
        imagePath: String,
        headers: ReadableMap?,
        maxBytes: Int = WECHAT_THUMB_DATA_MAX_BYTES
    ): ByteArray {
        val isRemote = !imagePath.startsWith("/") && !imagePath.startsWith("file://")
        if (isRemote) {
            return downloadAndCompressImage(imagePath, headers, maxBytes)
        }

        val path = if (imagePath.startsWith("file://")) {
            imagePath.removePrefix("file://")
        } else {
            imagePath
        }

        val bitmap = BitmapFactory.decodeFile(path)
        if (bitmap != null) {
            try {
                return compressBitmap(bitmap, maxBytes)
            } finally {
                recycleBitmap(bitmap)
            }
        } else {
            // Decode failures throw IOException instead of returning null, so callers handle both
            // sources through one catch.
            throw IOException("Failed to decode local image: $path")
        }
    }

    /**
     * Maps scene 1 to Timeline and 2 to Favorite; any other value goes to Session. The promise
     * resolves with {success: true} only when sendReq returns true. A null api makes the safe call
     * yield null, so it rejects with SHARE_FAILED.
     */
    internal fun sendShareRequest(message: WXMediaMessage, scene: Int, promise: Promise) {
        try {
            val req = SendMessageToWX.Req()
            req.message = message
            req.scene = when (scene) {
                1 -> SendMessageToWX.Req.WXSceneTimeline
                2 -> SendMessageToWX.Req.WXSceneFavorite
                else -> SendMessageToWX.Req.WXSceneSession
            }

            if (api?.sendReq(req) == true) {
                val result = Arguments.createMap()
                result.putBoolean("success", true)
                promise.resolve(result)
            } else {
                promise.reject("SHARE_FAILED", "分享失败")
            }
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareImage(imagePath: String, scene: Int, promise: Promise) {
        // Each call starts a fresh IO scope that isn't tied to the module's lifecycle. Every
        // promise outcome is delivered back on the main dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val processedPath = if (imagePath.startsWith("file://")) {
                    imagePath.removePrefix("file://")
                } else {
                    imagePath
                }

                val file = File(processedPath)
                // Existence is checked first, so a missing file gets IMAGE_NOT_FOUND rather than
                // the generic decode error.
                if (!file.exists()) {
                    withContext(Dispatchers.Main) {
                        promise.reject("IMAGE_NOT_FOUND", "Image file not found")
                    }
                    return@launch
                }

                val bitmap = decodeBitmapForShare(file.absolutePath, WECHAT_IMAGE_DECODE_MAX_DIMENSION)
                if (bitmap != null) {
                    // The full image is limited to 512 KB after a bounded decode, so a very large
                    // photo is sampled down before the quality and scale loops run.
                    val imageData = compressBitmap(bitmap, WECHAT_IMAGE_DATA_MAX_BYTES)

                    val imgObj = WXImageObject()
                    imgObj.imageData = imageData

                    val msg = WXMediaMessage()
                    msg.mediaObject = imgObj
                    // The thumb comes from the same decoded bitmap. This works because
                    // compressBitmap never recycles its input; the bitmap is freed only after both
                    // encodings.
                    msg.thumbData = compressBitmap(bitmap, WECHAT_THUMB_DATA_MAX_BYTES)
                    bitmap.recycle()

                    withContext(Dispatchers.Main) {
                        sendShareRequest(msg, scene, promise)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        promise.reject("IMAGE_DECODE_FAILED", "Failed to decode image file")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    promise.reject("SHARE_ERROR", e.message, e)
                }
            }
        }
    }

    @ReactMethod
    fun shareUrl(
        url: String,
        title: String,
        desc: String,
        thumbUrl: String?,
        headers: ReadableMap?,
        scene: Int,
        promise: Promise
    ) {
        // The message is built on the calling thread. Only loading the thumb is moved to IO.
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url

        val msg = WXMediaMessage(webpage)
        msg.title = title
        msg.description = desc

        CoroutineScope(Dispatchers.IO).launch {
            var thumbData: ByteArray? = null

            try {
                // Empty or null thumbUrl skips loading. The default 32 KB cap applies.
                if (thumbUrl != null && thumbUrl.isNotEmpty()) {
                    thumbData = loadAndCompressImage(thumbUrl, headers)
                }
            } catch (e: Exception) {
                thumbData = null
            }

            withContext(Dispatchers.Main) {
                if (thumbData != null) {
                    msg.thumbData = thumbData
                }
                sendShareRequest(msg, scene, promise)
            }
        }
    }

    @ReactMethod
    fun shareMiniProgram(
        userName: String,
        path: String,
        webpageUrl: String,
        title: String,
        desc: String,
        thumbPath: String?,
        headers: ReadableMap?,
        miniprogramType: Int,
        promise: Promise
    ) {
        val miniProgramObject = WXMiniProgramObject()
        miniProgramObject.webpageUrl = webpageUrl
        miniProgramObject.userName = userName
        miniProgramObject.path = path
        miniProgramObject.miniprogramType = miniprogramType
        
        val msg = WXMediaMessage(miniProgramObject)
        msg.title = title
        msg.description = desc

        CoroutineScope(Dispatchers.IO).launch {
            var thumbData: ByteArray? = null
            try {
                if (thumbPath != null && thumbPath.isNotEmpty()) {
                    // Mini program thumbs get a larger cap of 131_072 bytes, which is 128 KB,
                    // instead of the 32 KB default.
                    thumbData = loadAndCompressImage(thumbPath, headers, 131_072)
                }
            } catch (e: Exception) {
                 // Ignore, thumb will be null
            }
            
            withContext(Dispatchers.Main) {
                if (thumbData != null) {
                    msg.thumbData = thumbData
                }
                // The scene is fixed to Session; this method takes no scene parameter.
                sendShareRequest(msg, SendMessageToWX.Req.WXSceneSession, promise)
            }
        }
    }

    @ReactMethod
    fun launchMiniProgram(
        userName: String,
        path: String?,
        miniprogramType: Int,
        promise: Promise
    ) {
        // Runs synchronously on the bridge thread. It checks for a null api and an installed app
        // before building the request, each with its own rejection code.
        if (api == null) {
            promise.reject("WX_API_NOT_INITIALIZED", "WeChat API is not initialized")
            return
        }

        if (!api!!.isWXAppInstalled) {
            promise.reject("WX_NOT_INSTALLED", "WeChat is not installed")
            return
        }

        try {
            val req = WXLaunchMiniProgram.Req()
            req.userName = userName
            // A null path becomes an empty string, so the request always carries a non-null path.
            req.path = path ?: ""
            req.miniprogramType = miniprogramType

            val success = api!!.sendReq(req)
            if (success) {
                val result = Arguments.createMap()
                result.putBoolean("success", true)
                promise.resolve(result)
            } else {
                promise.reject("LAUNCH_MINI_PROGRAM_FAILED", "Failed to launch mini program")
            }
        } catch (e: Exception) {
            promise.reject("LAUNCH_MINI_PROGRAM_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openBusinessWebview(
        businessType: Int,
        queryInfo: ReadableMap,
        promise: Promise
    ) {
        if (api == null) {
            promise.reject("WX_API_NOT_INITIALIZED", "WeChat API is not initialized")
            return
        }

        if (!api!!.isWXAppInstalled) {
            promise.reject("WX_NOT_INSTALLED", "WeChat is not installed")
            return
        }

        try {
            val req = WXOpenBusinessWebview.Req()
            req.businessType = businessType
            
            // Copies queryInfo into a plain HashMap. Null values become "". A value that isn't a
            // string can make getString throw, which the catch turns into
            // OPEN_BUSINESS_WEBVIEW_ERROR.
            val queryInfoMap = HashMap<String, String>()
            val iterator = queryInfo.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                val value = queryInfo.getString(key)
                queryInfoMap[key] = value ?: ""
            }
            req.queryInfo = queryInfoMap

            val success = api!!.sendReq(req)
            if (success) {
                val result = Arguments.createMap()
                result.putBoolean("success", true)
                promise.resolve(result)
            } else {
                promise.reject("OPEN_BUSINESS_WEBVIEW_FAILED", "Failed to open WeChat business webview")
            }
        } catch (e: Exception) {
            promise.reject("OPEN_BUSINESS_WEBVIEW_ERROR", e.message, e)
        }
    }
}
