/*
 * Holds a soft-keyboard mode name and applies it to an activity window; setMode only affects later
 * applySoftInputMode calls, and unknown names fall back to adjustResize.
 */
package app.share

import android.app.Activity
import android.view.WindowManager

object SoftInputMode {
    private var softInputMode = "adjustResize"
    fun applySoftInputMode(activity: Activity) {
        activity.window.setSoftInputMode(
            when (softInputMode) {
                "adjustNothing" -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                "adjustPan" -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                else -> WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            },
        )
    }

    fun setMode(mode: String) {
        softInputMode = mode
    }
}
