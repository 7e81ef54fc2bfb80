/*
 * Exposes PhoneNumberAuthHelper to React Native as "RNPhoneAuth" and turns its token callbacks
 * into device events for JavaScript. initSDK must run first. It builds the helper with a
 * TokenResultListener that sends every result to handleTokenSuccess or handleTokenFailed, and the
 * other methods check isInitialized. Both handlers first look for a pending envCheckPromise left
 * by checkEnvAvailable and, if one exists, settle it with a boolean instead of emitting events.
 * Any other result goes through JSON.parseObject, is read by key, and is routed by its code to the success,
 * failure, page-show or UI-click events. setUIConfig styles the login page and registers a click
 * listener that closes it.
 */
package com.velvira.mindos.rn.phoneauth

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.Gravity
import com.alibaba.fastjson.JSON
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import java.util.Locale

class PhoneAuthModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        private const val MODULE_NAME = "RNPhoneAuth"
        private const val EVENT_TOKEN_SUCCESS = "PhoneAuth_TokenSuccess"
        private const val EVENT_TOKEN_FAILED = "PhoneAuth_TokenFailed"
        private const val EVENT_UI_CLICKED = "PhoneAuth_UIClicked"
        private const val EVENT_AUTH_PAGE_SHOW = "PhoneAuth_PageShow"
        private const val EVENT_AUTH_PAGE_SHOW_FAILED = "PhoneAuth_PageShowFailed"
    }

    /**
     * Codes that the handlers match against "code": failures compare ACCELERATE_CALL_CODE,
     * SCHEME_CODE and OTHER_LOGIN_CODE, while successes compare the ACCELERATE codes and
     * OTHER_LOGIN_CODE.
     */
    private val SCHEME_CODE = "700000"
    private val OTHER_LOGIN_CODE = "700001"
    private val ACCELERATE_CALL_CODE = "600002"
    private val ACCELERATE_SUCCESS_CODE = "600000"
    private val ACCELERATE_LOADING_CODE = "600001"

    @Volatile
    private var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null

    @Volatile
    private var isInitialized = false

    /**
     * Holds at most one pending checkEnvAvailable promise, and the next token callback of either
     * kind consumes it.
     */
    @Volatile
    private var envCheckPromise: Promise? = null

    /**
     * After a false return the promise is already rejected with NOT_INITIALIZED, so callers must
     * return without touching it again.
     */
    private fun checkInitialized(promise: Promise): Boolean {
        if (!isInitialized || phoneNumberAuthHelper == null) {
            promise.reject("NOT_INITIALIZED", "SDK未初始化，请先调用initSDK")
            return false
        }
        return true
    }

    private fun handleTokenFailed(result: String) {
        // While an environment check is pending, any failure callback means "unavailable". The
        // early return keeps that callback from also emitting an event.
        envCheckPromise?.let { promise ->
            envCheckPromise = null
            promise.resolve(false)
            return
        }

        try {
            val resultObj = JSON.parseObject(result)
            // The code comes from the SDK's "code" and falls back to UNKNOWN_ERROR. The message
            // falls back to the whole raw result string.
            val code = resultObj.getString("code") ?: "UNKNOWN_ERROR"
            val msg = resultObj.getString("msg") ?: result

            val resultMap = Arguments.createMap().apply {
                putString("code", code)
                putString("result", msg)
            }

            when {
                code == ACCELERATE_CALL_CODE -> {
                    sendEvent(EVENT_AUTH_PAGE_SHOW_FAILED, resultMap)
                }
                code == OTHER_LOGIN_CODE -> {
                    // Choosing another login method closes the page and is reported as a UI click
                    // with action "switch_login_method" rather than as a token failure.
                    phoneNumberAuthHelper?.quitLoginPage()
                    val uiMap = Arguments.createMap().apply {
                        putString("action", "switch_login_method")
                    }
                    sendEvent(EVENT_UI_CLICKED, uiMap)
                }
                // A failure whose code is SCHEME_CODE emits nothing.
                code == SCHEME_CODE -> { /* 无需处理 */ }
                else -> {
                    sendEvent(EVENT_TOKEN_FAILED, resultMap)
                }
            }
        } catch (e: Exception) {
            val resultMap = Arguments.createMap().apply {
                putString("code", "PARSE_ERROR")
                putString("result", "解析错误结果失败: ${e.message}\n原始结果: $result")
            }
            sendEvent(EVENT_TOKEN_FAILED, resultMap)
        }
    }

    private fun handleTokenSuccess(result: String) {
        // The environment check resolves true only when "code" equals 600000. A missing code
        // becomes "" and a read error resolves false, so both count as unavailable.
        envCheckPromise?.let { promise ->
            envCheckPromise = null
            try {
                val resultObj = JSON.parseObject(result)
                val code = resultObj.getString("code") ?: ""
                promise.resolve(code == ACCELERATE_SUCCESS_CODE)
            } catch (e: Exception) {
                promise.resolve(false)
            }
            return
        }

        try {
            val resultObj = JSON.parseObject(result)
            // A missing "code" defaults to the success code. A result with no code therefore takes
            // the token branch and is reported with code 600000.
            val code = resultObj.getString("code") ?: ACCELERATE_SUCCESS_CODE

            when (code) {
                ACCELERATE_SUCCESS_CODE -> {
                    // token and requestId come from a TokenRet that JSON.parseObject builds from the same
                    // result string.
                    val tokenRet = JSON.parseObject(result, TokenRet::class.java)
                    val resultMap = Arguments.createMap().apply {
                        putString("token", tokenRet.token)
                        putString("requestId", tokenRet.requestId)
                        putString("code", code)
                    }
                    sendEvent(EVENT_TOKEN_SUCCESS, resultMap)
                }
                OTHER_LOGIN_CODE -> { /* 无需处理 */ }
                // The loading code is forwarded as PhoneAuth_PageShow, carrying the unparsed
                // result string.
                ACCELERATE_LOADING_CODE -> {
                    val resultMap = Arguments.createMap().apply {
                        putString("code", code)
                        putString("result", result)
                    }
                    sendEvent(EVENT_AUTH_PAGE_SHOW, resultMap)
                }
                else -> {
                    val tokenRet = JSON.parseObject(result, TokenRet::class.java)
                    val resultMap = Arguments.createMap().apply {
                        putString("token", tokenRet.token)
                        putString("requestId", tokenRet.requestId)
                        putString("code", code)
                    }
                    sendEvent(EVENT_TOKEN_SUCCESS, resultMap)
                }
            }
        } catch (e: Exception) {
            // A read failure on the success path is logged and then reported to JavaScript as a
            // token failure, not a success.
            Log.e(MODULE_NAME, "解析Token结果失败: ${e.message}\n原始结果: $result")
            val resultMap = Arguments.createMap().apply {
                putString("code", "PARSE_ERROR")
                putString("result", "解析Token结果失败: ${e.message}\n原始结果: $result")
            }
            sendEvent(EVENT_TOKEN_FAILED, resultMap)
        }
    }

    override fun getName(): String = MODULE_NAME

    /**
     * Every module event goes out through RCTDeviceEventEmitter under one of the PHONE_AUTH event
     * names.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    private fun parseColor(colorString: String?): Int {
        return try {
            colorString?.takeIf { it.isNotEmpty() }?.let { Color.parseColor(it) } ?: 0
        } catch (e: Exception) {
            0
        }
    }

    @ReactMethod
    fun initSDK(secretKey: String, promise: Promise) {
        try {
            // Repeat calls resolve true without building a new helper, so a different secretKey
            // passed later is never applied.
            if (isInitialized) {
                promise.resolve(true)
                return
            }

            // Both callbacks for this helper go to the shared handlers, which is why they check
            // envCheckPromise before emitting anything.
            val listener = object : TokenResultListener {
                override fun onTokenSuccess(result: String) {
                    handleTokenSuccess(result)
                }

                override fun onTokenFailed(result: String) {
                    handleTokenFailed(result)
                }
            }

            phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(reactApplicationContext.applicationContext, listener)
            phoneNumberAuthHelper?.setAuthSDKInfo(secretKey)
            // The flag is set only after getInstance and setAuthSDKInfo return. If either throws,
            // the module stays uninitialized and the promise is rejected with INIT_ERROR.
            isInitialized = true
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("INIT_ERROR", "初始化失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun checkEnvAvailable(promise: Promise) {
        // Unlike the other methods, this one resolves false instead of rejecting when the SDK is
        // not initialized.
        if (!isInitialized || phoneNumberAuthHelper == null) {
            promise.resolve(false)
            return
        }

        try {
            // An earlier check that is still waiting is resolved false before it is replaced, so
            // its caller is not left hanging.
            envCheckPromise?.resolve(false)
            envCheckPromise = promise
            phoneNumberAuthHelper?.checkEnvAvailable(2)
        } catch (e: Exception) {
            // If the helper call throws, the pending slot is cleared so that a later callback
            // cannot resolve this promise a second time.
            envCheckPromise = null
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun getLoginToken(timeout: Int, promise: Promise) {
        try {
            // checkInitialized has already rejected the promise when it returns false.
            if (!checkInitialized(promise)) return

            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "无法获取当前Activity")
                return
            }

            // The promise resolves once the request is issued. The token itself arrives later
            // through the listener as a PhoneAuth_TokenSuccess or PhoneAuth_TokenFailed event.
            phoneNumberAuthHelper?.getLoginToken(activity, timeout)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("GET_TOKEN_ERROR", "获取Token失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun quitLoginPage(promise: Promise) {
        try {
            if (!checkInitialized(promise)) return

            phoneNumberAuthHelper?.quitLoginPage()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("QUIT_PAGE_ERROR", "退出页面失败: ${e.message}", e)
        }
    }

    @ReactMethod
    fun setUIConfig(config: ReadableMap, promise: Promise) {
        try {
            if (!checkInitialized(promise)) return

            // Android 8.0 (API 26) gets a different orientation value from every other version.
            val screenOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                ActivityInfo.SCREEN_ORIENTATION_BEHIND
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            // Only a default locale whose language is "zh" gets the Chinese agreement titles;
            // every other locale gets the English ones.
            val isChinese = Locale.getDefault().language == "zh"
            val agreement1Text = if (isChinese) "《用户协议》" else "User Agreement"
            val agreement2Text = if (isChinese) "《隐私政策》" else "Privacy Policy"

            // Fixed hex literals, so only the default locale and the SDK level make one call's
            // page differ from another's.
            val primaryColor = Color.parseColor("#7B67EF")
            val backgroundColor = Color.parseColor("#F9F6F2")
            val textColor = Color.parseColor("#231309")
            val secondaryTextColor = Color.parseColor("#756C5D")
            val sloganColor = Color.parseColor("#B8AD9B")

            phoneNumberAuthHelper?.setAuthUIConfig(
                AuthUIConfig.Builder()
                    .setPageBackgroundPath("page_bg_beige")
                    .setNavColor(backgroundColor)
                    .setNavTextColor(textColor)
                    .setNavTextSizeDp(18)
                    .setNavReturnImgPath("back")
                    .setSloganTextColor(sloganColor)
                    .setSloganTextSizeDp(13)
                    .setLogoHidden(true)
                    .setNumberColor(textColor)
                    .setNumberSizeDp(36)
                    .setNumberTextSpace(0.3f)
                    .setPrivacyOffsetY(280)
                    .setLogBtnOffsetY(350)
                    .setSwitchOffsetY(410)
                    .setLogBtnBackgroundPath("bg_btn_purple")
                    .setLogBtnTextColor(Color.WHITE)
                    .setLogBtnTextSizeDp(17)
                    .setLogBtnMarginLeftAndRight(20)
                    .setLogBtnHeight(48)
                    .setSwitchAccHidden(false)
                    .setSwitchAccTextColor(primaryColor)
                    .setSwitchAccTextSizeDp(15)
                    .setAppPrivacyOne(agreement1Text, "https://docs.app.example/compliance/terms-of-service")
                    .setAppPrivacyTwo(agreement2Text, "https://docs.app.example/compliance/privacy-policy")
                    .setAppPrivacyColor(secondaryTextColor, primaryColor)
                    .setPrivacyOneColor(primaryColor)
                    .setPrivacyTwoColor(primaryColor)
                    .setPrivacyThreeColor(primaryColor)
                    .setPrivacyOperatorColor(primaryColor)
                    .setPrivacyTextSizeDp(12)
                    .setVendorPrivacyPrefix("《")
                    .setVendorPrivacySuffix("》")
                    .setLogBtnToastHidden(true)
                    .setWebHiddeProgress(true)
                    .setWebNavColor(backgroundColor)
                    .setWebNavTextColor(textColor)
                    .setWebNavTextSizeDp(18)
                    .setWebNavReturnImgPath("back")
                    .setWebViewStatusBarColor(backgroundColor)
                    .setPrivacyAlertIsNeedShow(true)
                    .setPrivacyAlertIsNeedAutoLogin(true)
                    .setPrivacyAlertAlignment(Gravity.CENTER)
                    .setPrivacyAlertBackgroundColor(Color.WHITE)
                    .setPrivacyAlertMaskAlpha(0.1f)
                    .setPrivacyAlertWidth(300)
                    .setPrivacyAlertHeight(220)
                    .setPrivacyAlertCornerRadiusArray(intArrayOf(12, 12, 12, 12))
                    .setPrivacyAlertTitleTextSize(15)
                    .setPrivacyAlertTitleColor(textColor)
                    .setPrivacyAlertContentTextSize(12)
                    .setPrivacyAlertContentColor(primaryColor)
                    .setPrivacyAlertContentBaseColor(secondaryTextColor)
                    .setPrivacyAlertContentHorizontalMargin(40)
                    .setPrivacyAlertContentAlignment(Gravity.CENTER)
                    .setPrivacyAlertContentVerticalMargin(30)
                    .setPrivacyAlertBtnTextColor(Color.WHITE)
                    .setPrivacyAlertBtnBackgroundImgPath("bg_btn_purple")
                    .setPrivacyAlertBtnHeigth(48)
                    .setLightColor(true)
                    .setBottomNavColor(Color.TRANSPARENT)
                    .setStatusBarColor(backgroundColor)
                    .setScreenOrientation(screenOrientation)
                    .create()
            )

            // Closes the login page when the clicked code is SCHEME_CODE or the literal text for
            // switching login method. The context and JSON arguments are ignored.
            phoneNumberAuthHelper?.setUIClickListener { code, context, jsonObj ->
                if (SCHEME_CODE == code) {
                    phoneNumberAuthHelper?.quitLoginPage()
                }
                if ("用户切换其他登录方式" == code) {
                    phoneNumberAuthHelper?.quitLoginPage()
                }
            }

            // These three helper settings are applied after the page config, and the promise
            // resolves true only once all of them have run. Any exception before that rejects it
            // with UI_CONFIG_ERROR.
            phoneNumberAuthHelper?.closeAuthPageReturnBack(true)
            phoneNumberAuthHelper?.setAuthPageUseDayLight(true)
            phoneNumberAuthHelper?.keepAuthPageLandscapeFullSreen(true)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("UI_CONFIG_ERROR", "UI配置失败: ${e.message}", e)
        }
    }
}
