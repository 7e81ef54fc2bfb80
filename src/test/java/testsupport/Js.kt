package testsupport

import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.velvira.mindos.MainApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The JS side of React Native, played by the tests: promises, event listeners and module lookup. */
class JsPromise : Promise {
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String, message: String?) = settle(null, code, message)
    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

    private fun settle(value: Any?, code: String?, message: String?) {
        check(!settled) { "promise settled twice" }
        this.value = value; this.code = code; this.message = message; settled = true
    }
}

/** The React context that MainApplication's host creates at start, with its native modules. */
fun reactContext(): ReactContext =
    (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext

inline fun <reified T : NativeModule> jsModule(): T = reactContext().getNativeModule(T::class.java)

/** Every event native code emits to JS, in order. */
fun jsEvents(): MutableList<Pair<String, Any?>> =
    CopyOnWriteArrayList<Pair<String, Any?>>().also { events -> reactContext().addJSEventListener { name, data -> events.add(name to data) } }

/** Runs the main looper, also for work that other threads post, until the condition holds or the time is up. */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return true
        Thread.sleep(5)
    }
    return condition()
}
