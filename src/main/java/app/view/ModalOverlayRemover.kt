/*
 * Detaches an overlay view from whatever parent holds it.
 */
package app.view

import android.view.View
import android.view.ViewGroup

object ModalOverlayRemover {
    fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
