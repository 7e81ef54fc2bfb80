/*
 * Sets the agreement flag through AgreementStorageModule's JS promises and checks that
 * SplashActivity then skips its dialog. After the 300 ms in which the dialog would appear, there
 * is no dialog and MainActivity has been started.
 */
package com.velvira.mindos.rn.agreement

import android.os.Looper
import com.velvira.mindos.MainActivity
import com.velvira.mindos.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.JsPromise
import testsupport.jsModule
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgreementStorageModuleTest {
    @Test
    fun flagSetFromJsIsReadBackAndSkipsTheSplashAgreement() {
        println("AS " + System.currentTimeMillis())
        val module = jsModule<AgreementStorageModule>()
        val before = JsPromise().also { module.getAgreementShowed(it) }
        // No flag is stored yet in a new test application, so the getter resolves false.
        assertEquals(false, before.value)
        assertEquals(true, JsPromise().also { module.setAgreementShowed(true, it) }.value)
        assertEquals(true, JsPromise().also { module.getAgreementShowed(it) }.value)

        // Built without an intent, unlike a launcher start, yet the stored flag still sends it on
        // to MainActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        println("AE " + System.currentTimeMillis())
    }
}
