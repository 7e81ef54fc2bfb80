/*
 * Registers the app's own native modules with React Native; it adds no view managers.
 */
package extra

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.velvira.mindos.rn.RNMebotLongRecorderModule
import com.velvira.mindos.rn.agreement.AgreementStorageModule
import com.velvira.mindos.rn.alipay.AlipayModule
import com.velvira.mindos.rn.app.AppControlModule
import com.velvira.mindos.rn.heic.HeicConverterModule
import com.velvira.mindos.rn.livechat.MbLiveChatModule
import com.velvira.mindos.rn.phoneauth.PhoneAuthModule
import com.velvira.mindos.rn.screencapture.ViewCaptureModule
import com.velvira.mindos.rn.video.VideoThumbnailModule
import com.velvira.mindos.rn.voiceplayer.NativeVoiceMessagePlayerModule
import com.velvira.mindos.rn.wechat.WechatAuthModule
import com.velvira.mindos.rn.wechat.WechatPayModule
import com.velvira.mindos.rn.wechat.WechatShareModule

/**
 * Stateless: each call builds fresh module instances for the context it is given, so every React
 * context gets its own set.
 */
class ExtraReactPackage : ReactPackage {
    /**
     * Thirteen modules, each bound to the same reactContext and handed to React Native in this
     * order. WechatAuthModule, WechatPayModule and WechatShareModule are the ones WXEntryActivity
     * reaches through their static members when WeChat replies.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            AgreementStorageModule(reactContext),
            AlipayModule(reactContext),
            AppControlModule(reactContext),
            HeicConverterModule(reactContext),
            MbLiveChatModule(reactContext),
            ViewCaptureModule(reactContext),
            VideoThumbnailModule(reactContext),
            PhoneAuthModule(reactContext),
            NativeVoiceMessagePlayerModule(reactContext),
            WechatAuthModule(reactContext),
            WechatPayModule(reactContext),
            WechatShareModule(reactContext),
            RNMebotLongRecorderModule(reactContext),
        )

    /**
     * An empty list, so this package adds modules only.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> = emptyList()
}
