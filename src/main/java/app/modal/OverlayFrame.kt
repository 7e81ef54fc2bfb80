/*
 * A plain FrameLayout type that serves as the shared overlay holder.
 */
package app.modal

import android.content.Context
import android.widget.FrameLayout

class OverlayFrame(context: Context) : FrameLayout(context)
