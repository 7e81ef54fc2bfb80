/*
 * Launches a WeChat payment from parameters supplied by JavaScript and settles the promise when
 * onPayResponse receives the SDK result. The pending promise lives in one companion slot guarded
 * by @Synchronized helpers. beginPayment claims it, clear releases it after a failed send, and
 * onPayResponse takes and empties it before settling. The checks run in order: api present, WeChat
 * installed, no payment pending. The first two therefore reject without touching the slot.
 */
package com.velvira.mindos.rn.wechat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

class WechatPayModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "RNWeixinPay"
  }

  @ReactMethod
  fun payWithParams(params: ReadableMap, promise: Promise) {
    val api = WechatShareModule.api
    if (api == null) {
      promise.reject("WX_API_NOT_INITIALIZED", "WeChat API is not initialized")
      return
    }

    if (!api.isWXAppInstalled) {
      promise.reject("WX_NOT_INSTALLED", "WeChat is not installed")
      return
    }

    // A second call while one is pending is rejected and leaves the first promise in place.
    if (!beginPayment(promise)) {
      promise.reject("PAY_IN_PROGRESS", "WeChat payment is already in progress")
      return
    }

    fun optString(key: String) = if (params.hasKey(key)) params.getString(key) else null
    val req = PayReq().apply {
      // Missing or null values fall back: appId to WechatShareModule.appId, packageValue to
      // Sign=WXPay, and the others to empty strings.
      appId = optString("appId") ?: WechatShareModule.appId
      partnerId = optString("partnerId") ?: ""
      prepayId = optString("prepayId") ?: ""
      nonceStr = optString("nonceStr") ?: ""
      timeStamp = optString("timeStamp") ?: ""
      packageValue = optString("packageValue") ?: "Sign=WXPay"
      sign = optString("sign") ?: ""
    }
    val sent = api.sendReq(req)
    if (!sent) {
      // Frees the slot so a later payment can start.
      clear()
      promise.reject("SEND_PAY_FAILED", "Failed to send pay request to WeChat")
    }
  }

  companion object {
    private var promise: Promise? = null

    // Only one payment may be pending at a time.
    @Synchronized
    private fun beginPayment(promise: Promise): Boolean {
      if (WechatPayModule.promise != null) {
        return false
      }
      WechatPayModule.promise = promise
      return true
    }

    @Synchronized
    private fun clear() {
      promise = null
    }

    @Synchronized
    fun onPayResponse(resp: PayResp) {
      // Returns silently when nothing is pending. The slot is emptied before settling, so a
      // duplicate response is ignored.
      val promise = WechatPayModule.promise ?: return
      WechatPayModule.promise = null

      when (resp.errCode) {
        // Cancel resolves rather than rejects, with success false and canceled true. ERR_OK
        // resolves with success true. Any other code rejects with PAY_FAILED and the SDK errStr or
        // a default message.
        BaseResp.ErrCode.ERR_USER_CANCEL -> {
          val payload = Arguments.createMap().apply {
            putBoolean("success", false)
            putBoolean("canceled", true)
          }
          promise.resolve(payload)
        }

        BaseResp.ErrCode.ERR_OK -> {
          val payload = Arguments.createMap().apply {
            putBoolean("success", true)
          }
          promise.resolve(payload)
        }

        else -> {
          promise.reject("PAY_FAILED", resp.errStr ?: "WeChat payment failed")
        }
      }
    }
  }
}
