/*
 * Checks where overlay views go: OverlayContainer puts them into one OverlayFrame that joins the
 * first parent given and leaves with its last view, while ContentOverlay and CoordinatorOverlay
 * use their own layouts whatever parent is passed.
 */
package app.modal

import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun params() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    @Test
    fun overlaysShareOneFrameThatGoesWithTheLastView() {
        val (parent, other) = FrameLayout(context) to FrameLayout(context)
        val (a, b) = View(context) to View(context)
        val overlay = OverlayContainer(context)
        overlay.addOverlayView(parent, a, params())
        // A different parent, yet b joins a's frame and other gets no child.
        overlay.addOverlayView(other, b, params())
        val frame = a.parent as OverlayFrame
        assertSame(frame, b.parent)
        assertEquals(listOf(1, 0), listOf(parent.childCount, other.childCount))
        // The frame stays while b is still in it.
        overlay.removeOverlayView(a)
        assertSame(parent, frame.parent)
        // The last view out detaches the frame.
        overlay.removeOverlayView(b)
        assertNull(frame.parent)
    }

    @Test
    fun contentAndCoordinatorOverlaysUseTheirOwnLayout() {
        val (content, view) = FrameLayout(context) to View(context)
        // The FrameLayout passed as parent is ignored; the view lands in a container inside
        // content.
        ContentOverlay(context, content).addOverlayView(FrameLayout(context), view, params())
        assertSame(content, view.parent.parent)
        val coordinator = CoordinatorOverlay(context)
        // modalsLayout must be set before the first add; until then the add throws.
        assertThrows(UninitializedPropertyAccessException::class.java) { coordinator.addOverlayView(content, View(context), params()) }
        coordinator.modalsLayout = CoordinatorLayout(context)
        // The view is taken out of its frame first, since Android refuses to add a view that
        // already has a parent.
        coordinator.addOverlayView(content, view.also { (it.parent as FrameLayout).removeView(it) }, params())
        assertSame(coordinator.modalsLayout, view.parent.parent)
    }
}
