/*
 * Writes error and verbose messages to the Android log, but only while the enabled flag is true.
 */
package app.util

import android.util.Log

object Logger {

    private val enabled = false
    private val defaultTag = "日常打log"

    /**
     * Joins the message parts with single spaces, so the parts "a" and "b" are logged as "a b".
     */
    fun logError(tag: String, vararg msg: String) {
        if (!enabled) {
            return
        }

        //合并字符串
        Log.e(tag, msg.foldIndexed("") { index, acc, cur ->
            if (index == 0) acc + cur else "$acc $cur"
        })
    }

    fun logVerbose(msg: String) {
        if (!enabled) {
            return
        }
        Log.v(defaultTag, msg)
    }
}
