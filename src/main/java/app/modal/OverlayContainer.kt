/*
 * Keeps overlay views in one shared OverlayFrame, which is attached to a parent on an add only
 * while it has no parent; once attached, later calls ignore the parent they pass. Removing the
 * last child hands the frame to ModalOverlayRemover.removeFromParent.
 */
package app.modal

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.view.ModalOverlayRemover

open class OverlayContainer(
    context: Context,
) {
    private val frame = OverlayFrame(context)

    private fun attachFrame(parent: ViewGroup) {
        if (frame.parent == null) {
            parent.addView(
                frame,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
    }

    open fun addOverlayView(parent: ViewGroup, view: View, layoutParams: ViewGroup.LayoutParams) {
        attachFrame(parent)
        frame.addView(view, layoutParams)
    }

    fun removeOverlayView(view: View) {
        frame.removeView(view)
        if (frame.childCount == 0) {
            ModalOverlayRemover.removeFromParent(frame)
        }
    }
}
