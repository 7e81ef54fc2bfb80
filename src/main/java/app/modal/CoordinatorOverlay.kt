/*
 * Puts overlays into modalsLayout whatever parent is passed; modalsLayout must be assigned before
 * the first add, or the lateinit access throws.
 */
package app.modal

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout

class CoordinatorOverlay(context: Context) : OverlayContainer(context) {
    lateinit var modalsLayout: CoordinatorLayout

    override fun addOverlayView(
        parent: ViewGroup,
        view: View,
        layoutParams: ViewGroup.LayoutParams,
    ) {
        super.addOverlayView(modalsLayout, view, layoutParams)
    }
}
