/*
 * Reads an image URI out of a JSONObject or a fastjson JSONObject and loads a Bitmap from it on a
 * background thread. The caller gets a BitmapTask, registers a Callback and calls start. The
 * worker thread stores the decoded bitmap and reports it, or the failure, to whichever callback is
 * registered at that moment.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AssetHelper {

    /**
     * Returns null when no URI can be read, so no task is made for unsupported values.
     */
    public static BitmapTask tryResolveReactImageResource(Object value) {
        String uri = tryResolveReactImageResourceUri(value);
        if (uri != null) {
            return new BitmapTask(uri);
        }
        return null;
    }

    /**
     * Tries the two types in turn. A failed cast or missing key is logged at debug level and falls
     * through to the next attempt, so any other value ends in null.
     */
    public static String tryResolveReactImageResourceUri(Object value) {
        try {
            JSONObject jsonObject = (JSONObject) value;
            return jsonObject.getString("uri");
        } catch (Exception e) {
            VolcLogger.getInstance().debug("tryResolveReactImageResource fail: %s", e.getMessage());
        }

        try {
            com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) value;
            return jsonObject.getString("uri");
        } catch (Exception e) {
            VolcLogger.getInstance().debug("tryResolveReactImageResource fail: %s", e.getMessage());
        }

        return null;
    }

    public static class BitmapTask {
        private final String uri;
        private Bitmap bitmap;
        private Callback cb;

        BitmapTask(String uri) {
            this.uri = uri;
        }

        /**
         * If the load already finished with a bitmap, the callback runs at once on the caller's
         * thread with a null exception and is not kept. Otherwise it is stored for the worker to
         * call.
         */
        void setCallback(Callback cb) {
            if (bitmap != null) {
                cb.onResult(null, bitmap);
            } else {
                this.cb = cb;
            }
        }

        /**
         * Each call spawns a new thread for the blocking I/O, so the callback runs on that thread,
         * not the caller's.
         */
        void start() {
            new Thread(() -> {
                try {
                    Bitmap bitmap = null;

                    if (uri.startsWith("http")) {
                        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(uri).openConnection());
                        conn.setDoInput(true);
                        conn.connect();
                        try {
                            InputStream is = conn.getInputStream();
                            bitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            // Closes the stream and the connection's socket.
                            conn.disconnect();
                        }
                    } else if (uri.startsWith("file")) {
                        String filePath = uri.substring(7);
                        try (InputStream is = new FileInputStream(filePath)) {
                            bitmap = BitmapFactory.decodeStream(is);
                        }
                    } else {
                        //直接传一个本地url也支持
                        try (InputStream is = new FileInputStream(uri)) {
                            bitmap = BitmapFactory.decodeStream(is);
                        }
                    }

                    // A stream that cannot be decoded gives a null bitmap, which is still passed
                    // to the callback with a null exception.
                    this.bitmap = bitmap;
                    Callback cb = this.cb;
                    if (cb != null) {
                        cb.onResult(null, bitmap);
                    }
                } catch (Exception e) {
                    Callback cb = this.cb;
                    if (cb != null) {
                        cb.onResult(e, null);
                    }
                }
            }).start();
        }
    }

    public interface Callback {

        void onResult(Exception ex, Bitmap bitmap);
    }
}
