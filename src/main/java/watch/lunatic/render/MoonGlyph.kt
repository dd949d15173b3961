package watch.lunatic.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

/**
 * The moon, by its phase, over a black disc with a faint rim. [phase] 0 and 1
 * are new, 0.5 is full; the limb is the ellipse the terminator traces,
 * waxing on the right (left in the south).
 */
internal object MoonGlyph {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFF2A2F3A.toInt()          // shows as a whisper against the black dial
    }
    private val path = Path()
    private val oval = RectF()

    fun draw(
        c: Canvas, cx: Float, cy: Float, r: Float,
        phase: Double, southern: Boolean, dim: Boolean,
    ) {
        fill.color = BLACK
        // The black disc hides the dial under the moon's unlit part.
        c.drawCircle(cx, cy, r, fill)
        // Rim width is 0.4 at r = 9 and scales with r.
        rim.strokeWidth = 0.4f * r / 9f
        c.drawCircle(cx, cy, r, rim)

        // Lit fraction: phase 0 gives 0, 0.25 gives 0.5, 0.5 gives 1.
        val illum = (1.0 - cos(2.0 * PI * phase)) / 2.0
        if (illum < 0.005) return                  // new moon
        fill.color = if (dim) LIT_DIM else LIT
        if (illum > 0.995) { c.drawCircle(cx, cy, r, fill); return }

        val waxing = (phase < 0.5) != southern     // right-lit in north, left-lit in south
        // Half-width of the terminator ellipse: r at new and full, 0 at the quarters; phase 0.1
        // with r = 9 gives about 7.3.
        val limbX = (r * abs(cos(2.0 * PI * phase))).toFloat()

        path.reset()
        // Outer limb: the whole right/left semicircle.
        path.moveTo(cx, cy - r)
        oval.set(cx - r, cy - r, cx + r, cy + r)
        // From the top, +180 sweeps clockwise through the right and -180 through the left.
        path.arcTo(oval, -90f, if (waxing) 180f else -180f)
        // Terminator, bulging into the lit region (gibbous) or cutting it
        // (crescent): together the two arcs are the lit lens.
        if (limbX < 0.001f) {
            path.lineTo(cx, cy - r)
        } else {
            // cos > 0 within a quarter of new, a crescent: the terminator then runs on the lit
            // side, leaving a sliver; otherwise it runs on the far side.
            val bulge = cos(2.0 * PI * phase) > 0.0
            val towardRight = if (waxing) bulge else !bulge
            oval.set(cx - limbX, cy - r, cx + limbX, cy + r)
            path.arcTo(oval, 90f, if (towardRight) -180f else 180f)
        }
        path.close()
        c.drawPath(path, fill)
    }

    private const val BLACK = 0xFF000000.toInt()
    private const val LIT = 0xFFD6D9E0.toInt()
    private const val LIT_DIM = 0xFF8A8D94.toInt()
}
