/*
 * Plays WeChat's side of sign-in, payment and sharing. The package is installed or not through the
 * shadow package manager, and each request shows up as a started activity aimed at WeChat. Replies
 * come back by building the entry activities with a response bundle. Sign-in and payment promises
 * stay open until such a reply arrives, so the tests start them without waiting and read the value
 * only after the reply.
 */
package com.velvira.mindos.rn.wechat

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.velvira.mebot.wxapi.WXEntryActivity
import com.velvira.mebot.wxapi.WXPayEntryActivity
import com.velvira.mindos.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.JsPromise
import testsupport.idleUntil
import testsupport.jsModule
import testsupport.reactContext
import java.io.File

/** WeChat's part is played here: installed or not, what it receives, and the reply it opens the app with. */
@RunWith(RobolectricTestRunner::class)
class WechatModulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** MainActivity creates and registers the WeChat API. */
    private fun startApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun installWechat() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

    /** The command types of the requests WeChat was opened with, in order. */
    private fun sentToWechat() = generateSequence { shadowOf(app).nextStartedActivity }.map {
        // The shadow hands out started activities newest first, so the list is reversed into call
        // order. Pulling them also empties the queue, so each call sees only what was sent since
        // the last one. Every intent must target WeChat with this app's id.
        assertEquals("com.tencent.mm", it.`package`)
        assertEquals(WechatShareModule.appId, it.getStringExtra("wx_app_id"))
        it.getIntExtra(BaseResp.KEY_COMMAND_TYPE, 0)
    }.toList().asReversed()

    /**
     * Serializes the response into extras the way WeChat would and only creates the entry
     * activity. Creating it is enough for the activity to pass the reply on and finish.
     */
    private fun reply(activity: Class<out Activity>, resp: BaseResp): Activity {
        val extras = Bundle().also { resp.toBundle(it) }
        return Robolectric.buildActivity(activity, Intent().putExtras(extras)).create().get()
    }

    private fun settled(call: (JsPromise) -> Unit) = JsPromise().also { call(it); assertTrue(idleUntil { it.settled }) }

    @Test
    fun signInIsSettledByWechatsReply() {
        startApp()
        val auth = jsModule<WechatAuthModule>()
        assertEquals(false, settled { auth.isWXAppInstalled(it) }.value)
        assertEquals("WX_NOT_INSTALLED", settled { auth.sendAuthRequest("s1", it) }.code)
        // Without WeChat installed, the sign-in request rejects and nothing is sent.
        assertEquals(emptyList<Int>(), sentToWechat())

        installWechat()
        assertEquals(true, settled { auth.isWXAppInstalled(it) }.value)
        val signIn = JsPromise().also { auth.sendAuthRequest("s1", it) }
        assertEquals(listOf(SendAuth.TYPE), sentToWechat())
        val entry = reply(WXEntryActivity::class.java, SendAuth.Resp().apply { code = "c1"; state = "s1" })
        assertEquals(mapOf("code" to "c1", "state" to "s1"), signIn.value)
        assertTrue(entry.isFinishing)

        // A cancel reply resolves with canceled rather than rejecting, here with no state given.
        val canceled = JsPromise().also { auth.sendAuthRequest(null, it) }
        reply(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = ErrCode.ERR_USER_CANCEL })
        assertEquals(mapOf("canceled" to true), canceled.value)
    }

    @Test
    fun paymentIsSettledByWechatsReplyOneAtATime() {
        startApp()
        installWechat()
        WechatPayModule.onPayResponse(PayResp()) // no payment left pending by an earlier test
        val pay = jsModule<WechatPayModule>()
        val params = Arguments.createMap().apply { putString("partnerId", "p1"); putString("prepayId", "wx1"); putString("sign", "s") }
        val first = JsPromise().also { pay.payWithParams(params, it) }
        // While the first payment waits, a second one rejects with PAY_IN_PROGRESS and sends
        // nothing, so WeChat sees a single pay request.
        assertEquals("PAY_IN_PROGRESS", settled { pay.payWithParams(params, it) }.code)
        assertEquals(listOf(PayResp.TYPE), sentToWechat())
        assertFalse(first.settled)

        val entry = reply(WXPayEntryActivity::class.java, PayResp().apply { errCode = ErrCode.ERR_USER_CANCEL })
        assertEquals(mapOf("success" to false, "canceled" to true), first.value)
        assertTrue(entry.isFinishing)
        val paid = JsPromise().also { pay.payWithParams(params, it) }
        reply(WXPayEntryActivity::class.java, PayResp())
        assertEquals(mapOf("success" to true), paid.value)
    }

    @Test
    fun sharesAndLaunchesReachWechat() {
        startApp()
        installWechat()
        val share = jsModule<WechatShareModule>()
        val image = File(reactContext().cacheDir, "photo.png")
        image.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val query = Arguments.createMap().apply { putString("businessType", "x") }
        val ok = mapOf("success" to true)
        assertEquals(ok, settled { share.shareImage("file://" + image.path, 1, it) }.value)
        assertEquals(ok, settled { share.shareUrl("https://example.com/a", "A", "about a", image.path, null, 0, it) }.value)
        assertEquals(ok, settled { share.shareMiniProgram("gh_1", "pages/a", "https://example.com", "A", "about a", image.path, null, 0, it) }.value)
        assertEquals(ok, settled { share.launchMiniProgram("gh_1", null, 0, it) }.value)
        assertEquals(ok, settled { share.openBusinessWebview(19, query, it) }.value)
        // The three shares all arrive as command type 2, followed by the mini-program launch and
        // the business web view, each as its own type.
        assertEquals(listOf(2, 2, 2, 19, 25), sentToWechat())

        assertEquals("IMAGE_NOT_FOUND", settled { share.shareImage(File(image.parent, "gone.png").path, 0, it) }.code)
    }
}
