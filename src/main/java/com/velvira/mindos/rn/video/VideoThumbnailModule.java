/*
 * Exposes a React Native method that decodes a video's first sync frame on a dedicated background
 * thread and settles the JavaScript promise with a file URI string, null, or an error. Decoding
 * and JPEG encoding block, so they run off the calling thread. Each call owns its own retriever,
 * bitmap and temp file, so concurrent calls share no state.
 */
package com.velvira.mindos.rn.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Extracts a JPEG cover image from a local file or content URI into the cache directory. */
public class VideoThumbnailModule extends ReactContextBaseJavaModule {

    public VideoThumbnailModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "VideoThumbnail";
    }

    @ReactMethod
    public void generateVideoThumbnail(String source, Promise promise) {
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bitmap = null;
            File output = null;
            try {
                Uri uri = Uri.parse(source);
                if ("content".equals(uri.getScheme())) {
                    retriever.setDataSource(getReactApplicationContext(), uri);
                } else {
                    String path = uri.getScheme() != null ? uri.getPath() : source;
                    retriever.setDataSource(path);
                }

                // Scaled frame extraction is only available from API 27; older devices get no cover.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    bitmap = retriever.getScaledFrameAtTime(
                        0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        512,
                        512
                    );
                }
                // Resolving null instead of rejecting lets callers treat a missing frame,
                // including on devices below API 27, as no cover rather than an error.
                if (bitmap == null) {
                    promise.resolve(null);
                    return;
                }

                // Unique temp names keep parallel calls from overwriting each other's covers, and
                // on success the file stays in the cache for the caller.
                output = File.createTempFile(
                    "video-cover-",
                    ".jpg",
                    getReactApplicationContext().getCacheDir()
                );
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                        throw new IOException("Unable to encode video thumbnail");
                    }
                }
                promise.resolve(Uri.fromFile(output).toString());
            } catch (Exception | OutOfMemoryError e) {
                // Removes a partly written file so that a failed encode leaves nothing behind.
                if (output != null) {
                    output.delete();
                }
                promise.reject("VIDEO_THUMBNAIL_ERROR", e);
            } finally {
                // The bitmap is recycled only after the JPEG is on disk, because the promise hands
                // back the file and not the pixels.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }, "video-thumbnail").start();
    }
}
