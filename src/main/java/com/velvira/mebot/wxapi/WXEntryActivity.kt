/*
 * WeChat opens this activity to hand back its reply to a request. The reply is read from the
 * intent by the shared WeChat API and routed to the module waiting for it; the activity then
 * finishes without showing anything.
 */
package com.velvira.mebot.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.velvira.mindos.rn.wechat.WechatAuthModule
import com.velvira.mindos.rn.wechat.WechatPayModule
import com.velvira.mindos.rn.wechat.WechatShareModule

open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatShareModule.api?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        when (resp) {
            is SendAuth.Resp -> WechatAuthModule.onAuthResponse(resp)
            is PayResp -> WechatPayModule.onPayResponse(resp)
        }
    }
}
