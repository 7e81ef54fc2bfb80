/*
 * Starts a WeChat login by sending a SendAuth request through the api held by WechatShareModule
 * and keeps the caller's promise in a companion field. onAuthResponse receives the SDK reply and
 * takes and clears that promise. It resolves with code and state on success, resolves with
 * canceled on user cancel, and rejects otherwise.
 */
package com.velvira.mindos.rn.wechat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

class WechatAuthModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "RNWeixinAuth"
  }

  @ReactMethod
  fun isWXAppInstalled(promise: Promise) {
    // Resolves false instead of rejecting when the api is null.
    promise.resolve(WechatShareModule.api?.isWXAppInstalled ?: false)
  }

  @ReactMethod
  fun sendAuthRequest(state: String?, promise: Promise) {
    val api = WechatShareModule.api
    if (api == null) {
      promise.reject("WX_API_NOT_INITIALIZED", "WeChat API is not initialized")
      return
    }

    if (!api.isWXAppInstalled) {
      promise.reject("WX_NOT_INSTALLED", "WeChat is not installed")
      return
    }

    val req = SendAuth.Req().apply {
      scope = "snsapi_userinfo"
      // A null state is sent as an empty string.
      this.state = state ?: ""
    }
    // Set before sendReq so the promise is in place before any reply, and cleared again if the
    // send fails. An earlier request still waiting for its reply is rejected, so its caller does
    // not wait forever.
    WechatAuthModule.promise?.reject("AUTH_REPLACED", "Replaced by a newer auth request")
    WechatAuthModule.promise = promise
    val sent = api.sendReq(req)
    if (!sent) {
      WechatAuthModule.promise = null
      promise.reject("SEND_AUTH_FAILED", "Failed to send auth request to WeChat")
    }
  }

  companion object {
    var promise: Promise? = null

    fun onAuthResponse(resp: SendAuth.Resp) {
      // With nothing pending this does nothing. Clearing before settling means a repeated response
      // cannot settle the same promise twice.
      val promise = this.promise ?: return
      this.promise = null

      when (resp.errCode) {
        BaseResp.ErrCode.ERR_OK -> {
          val payload = Arguments.createMap().apply {
            // A null code or state is returned as an empty string.
            putString("code", resp.code ?: "")
            putString("state", resp.state ?: "")
          }
          promise.resolve(payload)
        }

        BaseResp.ErrCode.ERR_USER_CANCEL -> {
          val payload = Arguments.createMap().apply {
            putBoolean("canceled", true)
          }
          promise.resolve(payload)
        }

        else -> {
          promise.reject("AUTH_FAILED", resp.errStr ?: "WeChat auth failed")
        }
      }
    }
  }
}
