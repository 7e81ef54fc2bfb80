/*
 * Persists one flag recording whether the agreement has been shown, for JavaScript through the
 * AgreementStorage module. Both methods open the private preferences file "show_agreement" under
 * the key "showed", so the getter later resolves whatever value the setter stored.
 */
package com.velvira.mindos.rn.agreement

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AgreementStorageModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        return "AgreementStorage"
    }

    @ReactMethod
    fun getAgreementShowed(promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("show_agreement", Context.MODE_PRIVATE)
            // Resolves false until the setter has stored a value.
            promise.resolve(prefs.getBoolean("showed", false))
        } catch (e: Exception) {
            promise.reject("GET_AGREEMENT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setAgreementShowed(showed: Boolean, promise: Promise) {
        try {
            val prefs = reactContext.getSharedPreferences("show_agreement", Context.MODE_PRIVATE)
            // apply() updates memory at once and writes to disk in the background, so the promise
            // resolves before the write is known to be on disk.
            prefs.edit().putBoolean("showed", showed).apply()
            promise.resolve(showed)
        } catch (e: Exception) {
            promise.reject("SET_AGREEMENT_ERROR", e.message, e)
        }
    }
}
