/*
 * Draws a wrapped drawable as a bitmap, centered on an optional background rectangle and clipped
 * to a rounded rectangle when a corner radius is set. The size is fixed by width and height. Both
 * setBounds overloads force the bounds to that size and rebuild the clip path. onBoundsChange then
 * recomputes the centered rectangles that draw uses.
 */
package app.graphics

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import shapes.CornerRadius

class RoundedCornerDrawable(
    private val wrappedDrawable: Drawable,
    private val cornerRadius: CornerRadius,
    private val width: Int,
    private val height: Int,
    private val tintColor: Int?,
    private val backgroundColor: Int?
) : Drawable() {
    private val clipPath = Path()
    private val tintPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true

        // SRC_IN keeps the bitmap's alpha and replaces its color, so a tint recolors only the
        // visible pixels; with no tint the paint has no filter.
        colorFilter = tintColor?.let { PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN) }
    }
    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true

        if (backgroundColor != null)
            color = backgroundColor
    }

    private val wrappedWidth = wrappedDrawable.intrinsicWidth
    private val wrappedHeight = wrappedDrawable.intrinsicHeight
    private var backgroundBounds = Rect()
    private var bitmapBounds = Rect()

    private fun drawBackground(canvas: Canvas) {
        if (backgroundColor != null)
            canvas.drawRect(backgroundBounds, backgroundPaint)
    }

    private fun drawBitmap(canvas: Canvas) {
        canvas.drawBitmap(wrappedDrawable.toBitmap(), null, bitmapBounds, tintPaint)
    }

    private fun applyClip(canvas: Canvas) {
        if (cornerRadius.isSet())
            canvas.clipPath(clipPath)
    }

    private fun updateClipPath(rect: RectF) {
        if (cornerRadius.isSet()) {
            clipPath.reset()
            // Only the first radius value is used for all four corners, and a fractional value is
            // truncated, e.g. 7.8 becomes 7f.
            val radius = (cornerRadius.valueAt<Any>(0) as Number).toInt().toFloat()
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
        }
    }

    /**
     * The clip is set first so that both the background and the bitmap are cut to the rounded
     * shape.
     */
    override fun draw(canvas: Canvas) = applyClip(canvas).also {
        drawBackground(canvas)
        drawBitmap(canvas)
    }

    override fun getIntrinsicHeight(): Int =
        height

    override fun getIntrinsicWidth(): Int =
        width

    override fun getOpacity(): Int = PixelFormat.UNKNOWN

    // Centers the background and the wrapped bitmap inside the given bounds
    override fun onBoundsChange(bounds: Rect) {
        backgroundBounds = Rect(
            (bounds.width() - width) / 2,
            (bounds.height() - height) / 2,
            bounds.width() - (bounds.width() - width) / 2,
            bounds.height() - (bounds.height() - height) / 2
        )
        // Coordinates start at zero, not at bounds.left, matching the clip path; e.g. bounds width
        // 60 and wrappedWidth 24 give left 18 and right 42.
        bitmapBounds = Rect(
            (bounds.width() - wrappedWidth) / 2,
            (bounds.height() - wrappedHeight) / 2,
            bounds.width() - (bounds.width() - wrappedWidth) / 2,
            bounds.height() - (bounds.height() - wrappedHeight) / 2
        )

        super.onBoundsChange(bounds)
    }

    override fun setAlpha(alpha: Int) {
        wrappedDrawable.alpha = alpha
    }

    // The drawable's size is always its own width and height
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        updateClipPath(RectF(0f, 0f, width.toFloat(), height.toFloat()))

        super.setBounds(left, top, width + left, height + top)
    }

    override fun setColorFilter(filter: ColorFilter?) {
        wrappedDrawable.colorFilter = filter
    }

    override fun setBounds(bounds: Rect) {
        // The caller's Rect is changed in place to the fixed size before it is passed on.
        bounds.right = bounds.left + width
        bounds.bottom = bounds.top + height
        updateClipPath(RectF(0f, 0f, width.toFloat(), height.toFloat()))

        super.setBounds(bounds)
    }

}
