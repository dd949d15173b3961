/*
 * Draws MoonGlyph at radius 40 in a 100 px bitmap and samples one pixel on each side of the centre
 * to tell which side is lit, by phase and hemisphere.
 */
package watch.lunatic.render

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoonGlyphTest {
    /** Which side of a 100 px moon is lit: "right", "left", "both" or "none". */
    private fun lit(phase: Double, southern: Boolean): String {
        // A new bitmap is transparent, not opaque black. So "none" at phase 0 requires the glyph
        // to paint its dark part opaque black.
        val b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        MoonGlyph.draw(Canvas(b), 50f, 50f, 40f, phase, southern, false)
        // x = 12 and x = 88 are 38 px from the centre, just inside the 40 px radius.
        val left = b.getPixel(12, 50) != 0xFF000000.toInt()
        val right = b.getPixel(88, 50) != 0xFF000000.toInt()
        return if (left && right) "both" else if (left) "left" else if (right) "right" else "none"
    }

    @Test
    fun theWaxingMoonIsLitOnTheRightInTheNorthAndOnTheLeftInTheSouth() {
        // Phases below 0.5 are lit on the right in the north and on the left in the south; phases
        // above 0.5 are mirrored.
        assertEquals("right", lit(0.25, false))
        assertEquals("left", lit(0.75, false))
        assertEquals("left", lit(0.25, true))
        assertEquals("right", lit(0.75, true))
        assertEquals("right", lit(0.1, false))
        assertEquals("right", lit(0.4, false))
        // Full lights both sides, and new lights neither.
        assertEquals("both", lit(0.5, true))
        assertEquals("none", lit(0.0, true))
    }
}
