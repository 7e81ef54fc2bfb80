/*
 * Tests the singleton floating-window helper together with FloatingWindowService. Opening checks
 * overlay permission, asks the listener and may prompt through a helper activity, then starts the
 * service, which adds one overlay view sized from the aspect ratio and clamped into the screen
 * margins. Every listener callback is recorded as a string in calls, so the order of callbacks can
 * be asserted. The helper is shared across tests, so it is destroyed before and after each one.
 * Started services and activities are driven by hand, and posted view work runs only when the main
 * looper is idled.
 */
package com.volcengine.VolcApiEngine.pip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import com.volcengine.VolcApiEngine.ResourceIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The floating video window on the default 320x470 px portrait screen (margins 20 left/right, 40 top/bottom). */
@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper = FloatingWindowHelper.getInstance()
    private val calls = mutableListOf<String>()
    /**
     * This is returned from onRequestOverlayPermission. False makes the helper report failure
     * without prompting; true lets it open the permission screen.
     */
    private var allowPrompt = false

    private val listener = object : IFloatingWindowHelper.Listener {
        override fun onOpenFloatingWindowResult(result: Int, extraData: Map<String, Any>?) { calls += "open $result $extraData" }
        override fun onCloseFloatingWindow(extraData: Map<String, Any>?) { calls += "closed $extraData" }
        override fun onRequestOverlayPermission() = allowPrompt.also { calls += "ask" }
        override fun onWindowViewUpdate(surfaceView: SurfaceView?) { calls += "view" }
        override fun onClickFloatingWindow(context: Context?) { calls += "tap" }
        override fun onClickFloatingWindowCloseBtn(context: Context?) { calls += "closeBtn" }
        override fun onClickFloatingWindowRestoreBtn(context: Context?) { calls += "restore" }
        override fun onCustomBtnClick(context: Context?, btnId: String?, extraData: Map<String, Any>?) { calls += "btn $btnId" }
    }

    @Before fun setUp() { helper.destroy(); helper.setEventListener(listener) }
    @After fun tearDown() = helper.destroy()

    private fun config(ratio: Float, x: Int = 0, y: Int = 0) =
        IFloatingWindowHelper.Config().apply { aspectRatio = ratio; this.x = x; this.y = y }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun root() = helper.currentSurfaceView!!.rootView
    private fun params() = root().layoutParams as WindowManager.LayoutParams
    /**
     * Reads the overlay's current size and position from the root view's window layout params, as
     * width, height, x and y.
     */
    private fun size() = params().let { listOf(it.width, it.height, it.x, it.y) }

    /** Opens with permission and plays Android's part in starting the service. */
    private fun open(cfg: IFloatingWindowHelper.Config): ServiceController<FloatingWindowService> {
        ShadowSettings.setCanDrawOverlays(true)
        helper.openFloatingWindow(app, cfg, mapOf("id" to 1))
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingWindowService::class.java.name, started.component!!.className)
        // The service is started by hand from the queued intent. The looper is then idled so that
        // its window is added and the open callbacks run.
        return Robolectric.buildService(FloatingWindowService::class.java, started).create().startCommand(0, 1).also { idle() }
    }

    private fun tap(view: View) {
        // A down and an up at the same point 10 ms apart count as a tap on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test
    fun opensOverlaySizedByRatioWithinMargins() {
        open(config(16f / 9, x = 500, y = 1000))
        assertEquals(listOf("open 0 {id=1}", "view"), calls)
        assertTrue(helper.isOpen)
        assertEquals(listOf(root()), windows())
        // full drawable width 280, height 280/(16/9) = 157; x and y clamped into the margins
        assertEquals(listOf(280, 157, 20, 273), size())
    }

    @Test
    fun permissionFlowAndInvalidRatio() {
        // Ratio 0 reports result 2 without consulting the listener. Ratio 1 asks, and since the
        // listener refuses, it also reports 2.
        ShadowSettings.setCanDrawOverlays(false)
        helper.openFloatingWindow(app, config(0f), null)
        helper.openFloatingWindow(app, config(1f), null)
        assertEquals(listOf("open 2 null", "ask", "open 2 null"), calls)
        allowPrompt = true
        // With prompting allowed, no service starts. The helper launches its assistant activity as
        // a new task, which opens the overlay settings for a result. On that result it reports 2
        // if permission is still missing or 4 once granted, then finishes.
        for ((granted, result) in listOf(false to 2, true to 4)) {
            calls.clear()
            helper.openFloatingWindow(app, config(1f), null)
            assertNull(shadowOf(app).nextStartedService)
            val assistant = shadowOf(app).nextStartedActivity
            assertEquals(FloatingWindowHelper.AssistantActivity::class.java.name, assistant.component!!.className)
            assertTrue(assistant.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            val activity = Robolectric.buildActivity(FloatingWindowHelper.AssistantActivity::class.java, assistant).setup().get()
            val settings = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
            ShadowSettings.setCanDrawOverlays(granted)
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
            assertEquals(listOf("ask", "open $result null"), calls)
            assertTrue(activity.isFinishing)
        }
        calls.clear()
        // Permission is granted by now, so requesting it reports 4 at once without asking the
        // listener.
        helper.requestOverlayPermission(app)
        assertEquals(listOf("open 4 null"), calls)
    }

    @Test
    fun updatesTapControlsButtonsAndClose() {
        val cfg = config(16f / 9, x = 0, y = 100)
        val service = open(cfg)
        calls.clear()
        // Reopening with the same config while open, plus updating to ratio 0, together leave a
        // single open 3 callback. The invalid update is refused.
        helper.openFloatingWindow(app, config(16f / 9, x = 0, y = 100), null)
        assertFalse(helper.updateConfig(config(0f)))
        assertEquals(listOf("open 3 null"), calls)
        // a portrait video on a portrait screen: half the drawable width, 140x280
        assertTrue(helper.updateConfig(config(0.5f, x = 0, y = 0)))
        idle()
        assertEquals(listOf(140, 280, 20, 40), size())
        // Opening again with another ratio reconfigures the open window. A 1:1 ratio fills the 280
        // width, x 300 clamps to 20 and y 0 to 40.
        helper.openFloatingWindow(app, config(1f, x = 300, y = 0), mapOf("id" to 2))
        idle()
        assertEquals(listOf(280, 280, 20, 40), size())
        assertEquals("open 0 {id=2}", calls.last())

        val root = root()
        val overlay = root.findViewById<View>(ResourceIds.id.control_overlay)
        val progress = root.findViewById<ProgressBar>(ResourceIds.id.progress_bar)
        helper.updatePlaybackState(true)
        // 30 of 120 is 25 percent. A later duration of 0 leaves the bar unchanged.
        helper.updateProgress(30, 120)
        idle()
        assertEquals(25, progress.progress)
        assertEquals(View.VISIBLE, root.findViewById<View>(ResourceIds.id.progress_container).visibility)
        helper.updateProgress(60, 0)
        idle()
        assertEquals(25, progress.progress)

        assertEquals(View.GONE, overlay.visibility)
        calls.clear()
        // A tap shows the control overlay with pause rather than play, because playback was marked
        // as playing. The overlay is still visible at 2900 ms and hides at 3000 ms.
        tap(root)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(ResourceIds.id.pause_btn).visibility)
        assertEquals(View.GONE, root.findViewById<View>(ResourceIds.id.play_btn).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(View.VISIBLE, overlay.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.GONE, overlay.visibility)

        // Play and pause reach the listener as custom buttons named play and pause. The close
        // button closes the helper and stops the service, whose destruction then reports closed
        // with the extra data of the last open.
        root.findViewById<View>(ResourceIds.id.play_btn).performClick()
        root.findViewById<View>(ResourceIds.id.pause_btn).performClick()
        root.findViewById<View>(ResourceIds.id.close_btn).performClick()
        assertEquals(listOf("tap", "btn play", "btn pause", "closeBtn"), calls)
        assertFalse(helper.isOpen)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals("closed {id=2}", calls.last())
        assertTrue(windows().isEmpty())
        // Once closed, updateConfig has no window to change and returns false.
        assertFalse(helper.updateConfig(cfg))
    }

    @Test
    fun newWindowButtonRestoresOrLaunchesTheApp() {
        var service = open(config(1f))
        calls.clear()
        // With the app's process in the foreground by default, restore is reported and the service
        // stops itself.
        root().findViewById<View>(ResourceIds.id.new_window_btn).performClick()
        assertEquals(listOf("restore"), calls)
        assertFalse(helper.isOpen)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()

        // app not in the foreground: its launcher opens, the service waits for the stop broadcast
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setProcesses(emptyList())
        service = open(config(1f))
        root().findViewById<View>(ResourceIds.id.new_window_btn).performClick()
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, launch.component)
        assertFalse(helper.isOpen)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // In this case only the stop broadcast, limited to this package, makes the service stop.
        app.sendBroadcast(Intent(FloatingWindowService.ACTION_STOP_PIP_SERVICE).setPackage(app.packageName))
        idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun startedAgainOrRestartedBySystemShowsOneWindow() {
        val service = open(config(1f))
        // A second start with aspect_ratio, x_pos and y_pos extras replaces the window rather than
        // adding one. Ratio 0.5 gives 140x280 at the top-left margins 20,40.
        service.withIntent(Intent(app, FloatingWindowService::class.java).putExtra("aspect_ratio", 0.5f).putExtra("x_pos", 0).putExtra("y_pos", 0)).startCommand(0, 2)
        assertEquals(listOf(root()), windows())
        assertEquals(listOf(140, 280, 20, 40), size())
        service.destroy()
        assertTrue(windows().isEmpty())
        // after the process was killed, the sticky service comes back without an intent: 16:9 at 300,300
        Robolectric.buildService(FloatingWindowService::class.java).create().get().onStartCommand(null, 0, 1)
        assertEquals(listOf(root()), windows())
        assertEquals(listOf(280, 157, 20, 273), size())
    }
}
