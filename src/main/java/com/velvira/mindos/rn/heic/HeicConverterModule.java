/*
 * Converts an image file into a JPEG written at quality 100 next to it, and resolves the promise
 * with the new path. Decoding uses BitmapFactory, so it works only for formats the device can
 * decode; a null bitmap rejects with HEIC_DECODE_ERROR, and I/O failures reject with
 * CONVERSION_ERROR.
 */
package com.velvira.mindos.rn.heic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.FileOutputStream;
import java.io.IOException;

public class HeicConverterModule extends ReactContextBaseJavaModule {

    public HeicConverterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "HeicConverter";
    }

    @ReactMethod
    public void convertHeicToJpg(String filePath, Promise promise) {
        try {
            // 解码 HEIC 图片
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) {
                promise.reject("HEIC_DECODE_ERROR", "无法解码 HEIC 图片");
                return;
            }

            // 生成 JPG 保存路径
            String outputPath = filePath.replaceFirst("(?i)\\.heic$", "") + ".jpg";
            FileOutputStream out = new FileOutputStream(outputPath);

            // 保存为 JPG
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            // 返回 JPG 文件路径
            promise.resolve(outputPath);
        } catch (IOException e) {
            promise.reject("CONVERSION_ERROR", e.getMessage());
        }
    }
}
