/*
 * Checks the Alipay payment bridge from the JS side. Without a current activity the call rejects
 * at once with NO_ACTIVITY. Once MainActivity is up, the same order string, which is not paid
 * here, settles later as a resolved result marking it canceled rather than as a rejection.
 */
package com.velvira.mindos.rn.alipay

import com.velvira.mindos.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.JsPromise
import testsupport.idleUntil
import testsupport.jsModule

@RunWith(RobolectricTestRunner::class)
class AlipayModuleTest {
    @Test
    fun unpaidOrderResolvesCanceledAndNoActivityRejects() {
        val module = jsModule<AlipayModule>()
        val noActivity = JsPromise().also { module.payWithOrderString("app_id=1&biz_content=x", it) }
        assertEquals("NO_ACTIVITY", noActivity.code)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val unpaid = JsPromise().also { module.payWithOrderString("app_id=1&biz_content=x", it) }
        assertTrue(idleUntil { unpaid.settled })
        assertEquals(mapOf("success" to false, "canceled" to true), unpaid.value)
    }
}
