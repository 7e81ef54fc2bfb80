/*
 * Checks the order of calls the phone-auth bridge requires. Before initSDK, the token, quit and
 * UI-config calls reject with NOT_INITIALIZED, while checkEnvAvailable resolves false. After
 * initSDK, getLoginToken needs a current activity. Here the SDK refuses, so the token request
 * resolves true at once and its failure reaches JS only as a PhoneAuth_TokenFailed event carrying
 * the SDK's code and message.
 */
package com.velvira.mindos.rn.phoneauth

import com.facebook.react.bridge.Arguments
import com.velvira.mindos.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.JsPromise
import testsupport.jsEvents
import testsupport.jsModule

@RunWith(RobolectricTestRunner::class)
class PhoneAuthModuleTest {
    @Test
    fun refusingSdkReportsItsCodesAndCallsBeforeInitReject() {
        val module = jsModule<PhoneAuthModule>()
        val events = jsEvents()
        // Each entry runs one call on a fresh promise, so the three rejections are checked one by
        // one.
        val early = listOf<(JsPromise) -> Unit>({ module.getLoginToken(5000, it) }, { module.quitLoginPage(it) },
            { module.setUIConfig(Arguments.createMap(), it) })
        early.forEach { call -> assertEquals("NOT_INITIALIZED", JsPromise().also(call).code) }
        assertEquals(false, JsPromise().also { module.checkEnvAvailable(it) }.value)

        assertEquals(true, JsPromise().also { module.initSDK("secret", it) }.value)
        assertEquals("NO_ACTIVITY", JsPromise().also { module.getLoginToken(5000, it) }.code)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(false, JsPromise().also { module.checkEnvAvailable(it) }.value)
        assertEquals(emptyList<Any>(), events)

        assertEquals(true, JsPromise().also { module.getLoginToken(5000, it) }.value)
        assertEquals(listOf("PhoneAuth_TokenFailed" to mapOf("code" to "600011", "result" to "Failed to get the login token")), events)
        assertEquals(true, JsPromise().also { module.setUIConfig(Arguments.createMap(), it) }.value)
        assertEquals(true, JsPromise().also { module.quitLoginPage(it) }.value)
    }
}
