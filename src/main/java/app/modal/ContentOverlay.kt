/*
 * Puts overlays into the contentLayout given at construction and ignores the parent passed to
 * addOverlayView.
 */
package app.modal

import android.content.Context
import android.view.View
import android.view.ViewGroup

class ContentOverlay(
    context: Context,
    private val contentLayout: ViewGroup,
) : OverlayContainer(context) {
    override fun addOverlayView(
        parent: ViewGroup,
        view: View,
        layoutParams: ViewGroup.LayoutParams,
    ) {
        super.addOverlayView(contentLayout, view, layoutParams)
    }
}
