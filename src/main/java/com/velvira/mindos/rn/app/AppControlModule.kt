/*
 * Gives JavaScript the AppControl module, which acts on the current activity and exports a
 * diagnostic log file. The activity methods return silently when no activity is attached. An
 * export runs on a background thread. It builds a cache subfolder, and buildLogFileContent joins a
 * device header, this process's logcat output and an optional JS console file read through
 * readJsConsoleOutput. The promise resolves with the written file's absolute path.
 */
package com.velvira.mindos.rn.app

import android.app.Activity
import android.os.Build
import android.os.Process
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import app.share.SoftInputMode
import app.share.StartupTracer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppControlModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "AppControl"
    }

    @ReactMethod
    fun exitApp() {
        val activity = reactContext.currentActivity ?: return
        activity.finish()
    }

    @ReactMethod
    fun moveToBackground() {
        val activity = reactContext.currentActivity ?: return
        activity.moveTaskToBack(true)
    }

    @ReactMethod
    fun setWindowSoftInputMode(mode: String) {
        val activity: Activity = reactContext.currentActivity ?: return
        // The mode is stored on the shared SoftInputMode first. Applying it is posted to the UI
        // thread, because React methods are not called on that thread.
        SoftInputMode.setMode(mode)
        activity.runOnUiThread {
            SoftInputMode.applySoftInputMode(activity)
        }
    }

    @ReactMethod
    fun logStartupTrace(message: String) {
        StartupTracer.logElapsed(message)
    }

    @ReactMethod
    fun exportLogcatFile(extra: String?, promise: Promise) {
        Thread {
            try {
                // If there is no cache directory, the promise is rejected and the worker lambda
                // ends through return@Thread.
                val container = reactContext.cacheDir
                    ?: return@Thread promise.reject("EXPORT_LOG_FAILED", "Cache directory unavailable")

                val logsDir = File(container, "debug_logs")
                if (!logsDir.exists() && !logsDir.mkdirs()) {
                    return@Thread promise.reject("EXPORT_LOG_FAILED", "Failed to create logs directory")
                }

                // The name has one-second resolution, so two exports in the same second share a
                // file name, and writeText overwrites the earlier file.
                val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                val outputFile = File(logsDir, "mindos-logcat-$timestamp.txt")
                val text = buildLogFileContent(extra)
                outputFile.writeText(text, Charsets.UTF_8)
                promise.resolve(outputFile.absolutePath)
            } catch (e: Exception) {
                promise.reject("EXPORT_LOG_FAILED", e.message, e)
            }
        }.start()
    }

    /**
     * Blank logcat or console output is written as <empty>, so the file always contains both
     * section markers.
     */
    private fun buildLogFileContent(consoleUrl: String?): String {
        val header = buildString {
            appendLine("appId=com.example.app")
            appendLine("versionName=2.4.0")
            appendLine("versionCode=17589")
            appendLine("buildType=release")
            appendLine("debug=false")
            appendLine("brand=${Build.BRAND}")
            appendLine("manufacturer=${Build.MANUFACTURER}")
            appendLine("model=${Build.MODEL}")
            appendLine("sdkInt=${Build.VERSION.SDK_INT}")
            appendLine("androidRelease=${Build.VERSION.RELEASE}")
            appendLine("pid=${Process.myPid()}")
            appendLine("generatedAt=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
            appendLine()
            appendLine("===== logcat =====")
        }
        val logcatBody = readLogcatOutput()
        val consoleBody = readJsConsoleOutput(consoleUrl)
        return buildString {
            append(header)
            if (logcatBody.isBlank()) {
                append("\n<empty>")
            } else {
                append("\n")
                append(logcatBody)
            }
            append("\n\n===== js_console =====\n")
            if (consoleBody.isBlank()) {
                append("<empty>")
            } else {
                append(consoleBody)
            }
        }
    }

    private fun readJsConsoleOutput(consoleUrl: String?): String {
        if (consoleUrl.isNullOrBlank()) {
            return ""
        }
        return try {
            // The cache root and the target are both made canonical, so ".." segments and symlinks
            // are resolved before the check. Only a file at or under the cache directory is read;
            // anything else, or any exception, yields an empty string.
            val cacheRoot = reactContext.cacheDir?.canonicalFile ?: return ""
            val rawPath = consoleUrl.removePrefix("file://")
            val file = File(rawPath).canonicalFile
            // Adding the separator stops a sibling folder whose name merely starts with the cache
            // path from matching.
            if (file.path != cacheRoot.path && !file.path.startsWith(cacheRoot.path + File.separator)) {
                return ""
            }
            if (!file.exists() || !file.isFile) {
                return ""
            }
            file.readText(Charsets.UTF_8)
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Tries two commands in order: this process's lines only, then the last 5000 lines of the
     * whole buffer. A command that fails to start, read or wait, exits non-zero, or prints only
     * blanks moves on to the next one. If none succeeds, the result is "".
     */
    private fun readLogcatOutput(): String {
        val commandSets = listOf(
            listOf("logcat", "-d", "-v", "threadtime", "--pid=${Process.myPid()}"),
            listOf("logcat", "-d", "-t", "5000", "-v", "threadtime")
        )

        for (command in commandSets) {
            val process = try {
                ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start()
            } catch (_: Exception) {
                continue
            }

            val output = try {
                process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.readText()
                }
            } catch (_: Exception) {
                continue
            }

            val exitCode = try {
                process.waitFor()
            } catch (_: Exception) {
                continue
            }

            if (exitCode == 0 && output.isNotBlank()) {
                return output
            }
        }

        return ""
    }
}
