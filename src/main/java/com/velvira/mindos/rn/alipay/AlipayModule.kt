/*
 * Runs an Alipay payment from a JavaScript order string through the RNAlipay module. PayTask runs
 * on a new background thread tied to the current activity. The result is then posted back to the
 * UI thread, where the returned status code decides how the promise is settled.
 */
package com.velvira.mindos.rn.alipay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class AlipayModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "RNAlipay"

    @ReactMethod
    fun payWithOrderString(orderString: String, promise: Promise) {
        val activity: Activity? = reactContext.currentActivity
        // The SDK needs an activity, so without one the call fails at once and no thread is
        // started.
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Current activity is null")
            return
        }

        // payV2 blocks until the payment flow ends, so it runs on its own thread rather than the
        // calling one.
        Thread {
            try {
                val payTask = PayTask(activity)
                val result = payTask.payV2(orderString, true)
                // A missing resultStatus becomes an empty string, which falls through to the
                // failure branch.
                val status = result["resultStatus"] ?: ""

                UiThreadUtil.runOnUiThread {
                    when (status) {
                        "9000" -> {
                            val map = Arguments.createMap()
                            map.putBoolean("success", true)
                            promise.resolve(map)
                        }
                        "6001" -> {
                            val map = Arguments.createMap()
                            map.putBoolean("success", false)
                            map.putBoolean("canceled", true)
                            promise.resolve(map)
                        }
                        else -> {
                            val memo = result["memo"]
                            // Any other status, including the empty one, rejects with the SDK's
                            // memo text when there is one.
                            promise.reject("ALIPAY_FAILED", memo ?: "Alipay payment failed")
                        }
                    }
                }
            } catch (e: Exception) {
                UiThreadUtil.runOnUiThread {
                    promise.reject("ALIPAY_EXCEPTION", e.message ?: "Alipay payment exception")
                }
            }
        }.start()
    }
}
