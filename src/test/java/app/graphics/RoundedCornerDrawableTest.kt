/*
 * Checks that RoundedCornerDrawable keeps its given size whatever bounds it gets, draws in its own
 * coordinates, and clips, fills and tints only when a radius and colors are given.
 */
package app.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import androidx.core.content.ContextCompat
import com.velvira.mindos.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import shapes.CornerRadius

@RunWith(RobolectricTestRunner::class)
class RoundedCornerDrawableTest {
    /**
     * Records the three canvas calls under test, in order.
     */
    private val calls = mutableListOf<Any?>()
    private val canvas = object : Canvas() {
        override fun clipPath(path: Path) = calls.add("clip")
        override fun drawRect(r: Rect, paint: Paint) { calls += r to paint.color }
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) { calls += dst to (paint?.colorFilter as PorterDuffColorFilter?)?.color }
    }

    @Test
    fun fixedSizeTintedIconOverBackgroundClippedOnlyWithRadius() {
        val logo = ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), R.drawable.app_logo)!!
        // The 48 px logo yields the centered rect: (60-48)/2 = 6 and (80-48)/2 = 16.
        assertEquals(48, logo.intrinsicWidth)
        val icon = RoundedCornerDrawable(logo, CornerRadius(7.8), 60, 80, Color.RED, Color.BLUE)
        // Only the top-left corner is kept; the size stays 60 x 80.
        icon.setBounds(5, 5, 500, 500)
        assertEquals(listOf(60, 80, Rect(5, 5, 65, 85)), listOf(icon.intrinsicWidth, icon.intrinsicHeight, icon.bounds))
        icon.draw(canvas)
        // Clip first, then the blue background at 0,0 rather than at the bounds, then the
        // red-tinted logo.
        assertEquals(listOf("clip", Rect(0, 0, 60, 80) to Color.BLUE, Rect(6, 16, 54, 64) to Color.RED), calls)
        calls.clear()
        val plain = RoundedCornerDrawable(logo, CornerRadius(), 60, 80, null, null)
        val bounds = Rect(0, 0, 1, 1)
        // The Rect passed in is itself changed to the drawable's size.
        plain.bounds = bounds
        plain.draw(canvas)
        // No clip, no background and an untinted logo.
        assertEquals(listOf(Rect(0, 0, 60, 80), listOf(Rect(6, 16, 54, 64) to null)), listOf(bounds, calls))
    }
}
