package watch.lunatic.render

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import watch.lunatic.core.DialMath
import watch.lunatic.core.SolarDay

/** Draws Lunatic's dial for a [Frame]. */
internal class LunaticPainter {

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val path = Path()
    private val oval = RectF()

    // Star field, scattered once per seed: x, y, r, alpha for each star.
    private var starsFor = Long.MIN_VALUE
    private val stars = FloatArray(STAR_COUNT * 4)

    /** Draws one frame of [f] into a [width] × [height] canvas. */
    fun draw(c: Canvas, width: Int, height: Int, f: Frame) {
        c.drawColor(BLACK)

        // Dial space is 200 units wide and centred on (100, 100). RIM maps to half the shorter
        // side: a 400 × 400 canvas gives unit = 200 / 102 ≈ 1.96 px.
        val unit = minOf(width, height) / 2f / RIM
        val cx = width / 2f
        val cy = height / 2f
        // Centre first, then scale, then shift, so dial point (100, 100) lands on the canvas
        // centre.
        c.save()
        c.translate(cx, cy)
        c.scale(unit, unit)
        c.translate(-100f, -100f)
        if (f.ambient) drawAmbientDial(c, f) else drawDial(c, f)
        c.restore()

        // Drawn after restore, in pixels, so the hand takes cx, cy and unit itself.
        if (f.hand) drawHand(c, cx, cy, unit, f)
    }

    /**
     * The awake dial: night sky, twilight bands, day sky, ticks, moon and
     * hour ring.
     */
    private fun drawDial(canvas: Canvas, frame: Frame) {
        val day = frame.day
        val aroundNoon = DialMath.aroundNoon(frame.hours, day.solarNoon)
        fun angle(t: Double) = DialMath.timeToAngle(t, day.solarNoon).toFloat()

        val alpha = DialMath.nightAlpha(aroundNoon, day)
        // Same 0.95 threshold as drawHand, so hand and dial switch to night together.
        val night = alpha > 0.95

        if (alpha > 0.0) {
            // Its own layer, so the whole night sky fades together with alpha.
            val n = (255 * alpha).roundToInt()
            // Bounds are in dial units and cover the sky disc of radius 95 and every star.
            canvas.saveLayerAlpha(0f, 0f, 200f, 200f, n)

            fill.color = NIGHT_SKY
            canvas.drawCircle(100f, 100f, RIM - 7f, fill)

            scatterStars(frame.starSeed)
            for (i in 0 until STAR_COUNT) {
                val s = i * 4
                // Colour goes before alpha, because setting the colour also resets the alpha.
                fill.color = STAR
                fill.alpha = (stars[s + 3] * 255).roundToInt()
                canvas.drawCircle(stars[s], stars[s + 1], stars[s + 2], fill)
            }

            canvas.restore()
        }

        // Dawn bands, darkest first.
        band(canvas, angle(day.astroDawn), angle(day.nauticalDawn), NIGHT)
        band(canvas, angle(day.nauticalDawn), angle(day.civilDawn), NAUTICAL)
        band(canvas, angle(day.civilDawn), angle(day.sunrise), CIVIL)

        // The day sky fades out exactly as the night sky fades in.
        daySky(canvas, angle(day.sunrise), angle(day.sunset),
            strength = DialMath.daySkyStrength(aroundNoon, day), alpha = 1.0 - alpha)

        // Dusk bands, mirroring dawn.
        band(canvas, angle(day.sunset), angle(day.civilDusk), CIVIL)
        band(canvas, angle(day.civilDusk), angle(day.nauticalDusk), NAUTICAL)
        band(canvas, angle(day.nauticalDusk), angle(day.astroDusk), NIGHT)

        // Ticks at solar noon, sunrise, sunset and halfway between; hidden at full night.
        if (!night) {
            line.color = GREY
            line.strokeWidth = 1f
            tick(canvas, angle(day.solarNoon), 12f)
            tick(canvas, angle(day.sunrise), 8f)
            tick(canvas, angle(day.sunset), 8f)
            tick(canvas, angle((day.sunrise + day.solarNoon) / 2), 8f)
            tick(canvas, angle((day.sunset + day.solarNoon) / 2), 8f)
        }

        if (frame.moon) drawMoon(canvas, frame, moonAngle(day), ambient = false)

        drawHourRing(canvas, day, ambient = false)
        drawMinuteCue(canvas, frame.hours, day.solarNoon, if (night) 0.35f else 0.55f)
    }

    /** Builds the wedge from [start] to [end] into [path]; false when it is empty. */
    private fun wedge(start: Float, end: Float): Boolean {
        val sweep = sweepOf(start, end)
        if (sweep <= 0f) return false
        path.reset()
        oval.set(5f, 5f, 195f, 195f)
        // Path.arcTo treats the sweep mod 360, so a full circle would come out empty; the oval is
        // added instead.
        if (sweep >= 360f) {
            path.addOval(oval, Path.Direction.CW)
        } else {
            // Starting at the centre and closing back to it turns the arc into a pie wedge.
            path.moveTo(100f, 100f)
            path.arcTo(oval, start, sweep)
            path.close()
        }
        return true
    }

    private fun band(canvas: Canvas, start: Float, end: Float, color: Int) {
        if (!wedge(start, end)) return
        // Clear any gradient so the flat colour shows; setting the colour also makes the paint
        // opaque again.
        fill.shader = null
        fill.color = color
        canvas.drawPath(path, fill)
    }

    /**
     * The day sky: a vertical gradient over the daylight wedge, from the dawn
     * stops toward the day stops by [strength], faded by [alpha].
     */
    private fun daySky(canvas: Canvas, start: Float, end: Float, strength: Double, alpha: Double) {
        if (alpha <= 0.0) return
        if (!wedge(start, end)) return
        // The gradient spans just the wedge's own height, so the zenith and horizon colours land
        // on its top and bottom edges.
        val (y0, y1) = wedgeVerticalExtent(start, sweepOf(start, end))
        val zenith = DialMath.lerpRgb(DAWN_TOP, DAY_TOP, strength)
        val middle = DialMath.lerpRgb(DAWN_MID, DAY_MID, strength)
        val horizon = DialMath.lerpRgb(DAWN_BOTTOM, DAY_BOTTOM, strength)

        // With a shader set, only the paint's alpha counts; white resets it before the fade is
        // applied.
        fill.color = WHITE
        fill.shader = LinearGradient(0f, y0, 0f, y1,
            intArrayOf(zenith, middle, horizon), floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP)
        fill.alpha = (255 * alpha).roundToInt()
        canvas.drawPath(path, fill)
        // Clear the shader so later fills use plain colours.
        fill.shader = null
    }

    /**
     * Vertical span of the wedge's arc: both ends, plus every 90° + k·180°
     * crossing in between, where sin(θ) reaches its extremes.
     */
    private fun wedgeVerticalExtent(start: Float, sweep: Float): Pair<Float, Float> {
        if (sweep >= 360f) return 5f to 195f
        // Starting both bounds at 100 includes the centre, a corner of every partial wedge.
        var lo = 100f
        var hi = 100f
        fun take(deg: Double) {
            val y = (100.0 + 95.0 * sin(deg * PI / 180)).toFloat()
            if (y < lo) lo = y
            if (y > hi) hi = y
        }
        take(start.toDouble())
        take((start + sweep).toDouble())
        // First 90° + k·180° at or after start: start 200° gives d = 270°, where y reaches 5;
        // start -30° gives d = 90°.
        var d = 90.0 + 180.0 * kotlin.math.ceil((start - 90) / 180.0)
        while (d <= start + sweep) {
            take(d)
            d += 180.0
        }
        return lo to hi
    }

    /** A tick just inside the dial: a reading aid, not a boundary. */
    private fun tick(canvas: Canvas, angle: Float, len: Float) {
        val rad = angle * PI / 180
        val x0 = (100 + 90 * cos(rad)).toFloat()
        val y0 = (100 + 90 * sin(rad)).toFloat()
        canvas.drawLine(
            x0, y0,
            (100 + (90 - len) * cos(rad)).toFloat(),
            (100 + (90 - len) * sin(rad)).toFloat(),
            line,
        )
    }

    /** The 24 hour marks over a black ring, dimmed when [ambient]. */
    private fun drawHourRing(canvas: Canvas, day: SolarDay, ambient: Boolean) {
        // Black ring first, beneath the hour marks.
        line.color = BLACK
        line.alpha = 255
        line.strokeWidth = 6f
        // Stroke 6 at radius 99 covers 96 to 102, under the full span of every hour mark.
        canvas.drawCircle(100f, 100f, RIM - 3f, line)

        for (h in 0 until 24) {
            // The second value is the mark's opacity: hour 0 in ambient gets 1.0 ×
            // 0.6 × 255 = 153.
            val (width, opacity) = when {
                h == 0 || h == 12 -> 2.3f to 1.0f
                h % 6 == 0 -> 1.9f to 0.9f
                h % 3 == 0 -> 1.5f to 0.8f
                else -> 1.1f to 0.7f
            }
            // Marks every 3 hours start further in, at 96 rather than 98.5.
            val radius = if (h % 3 == 0) 96f else HOUR_MARK_INNER
            val a = DialMath.timeToAngle(h.toDouble(), day.solarNoon) * PI / 180
            line.color = MARK
            line.strokeWidth = width
            line.alpha = ((if (ambient) opacity * AMBIENT_MARKS else opacity) * 255).roundToInt()
            canvas.drawLine(
                (100 + radius * cos(a)).toFloat(),
                (100 + radius * sin(a)).toFloat(),
                (100 + RIM * cos(a)).toFloat(),
                (100 + RIM * sin(a)).toFloat(),
                line,
            )
        }
        // Leaves line opaque after the per-mark alphas.
        line.alpha = 255
    }

    /** A dot on the rim at the current minute, counted from the noon mark. */
    private fun drawMinuteCue(canvas: Canvas, hours: Double, solarNoon: Double, opacity: Float) {
        // Minutes past the hour, in [0, 60) even for negative hours, since % keeps the dividend's
        // sign: -0.25 h gives -15, then 45.
        val minute = ((hours * 60) % 60 + 60) % 60
        // Counted clockwise from the noon mark, so 30 minutes puts the dot opposite it. Radius 99
        // sits in the black ring.
        val angle = DialMath.timeToAngle(12.0, solarNoon) + (minute / 60) * 360
        val a = angle * PI / 180
        fill.shader = null
        fill.color = MARK
        fill.alpha = (opacity * 255).roundToInt()
        canvas.drawCircle(
            (100 + 99 * cos(a)).toFloat(),
            (100 + 99 * sin(a)).toFloat(),
            1.1f, fill,
        )
    }

    /** The moon sits in the middle of the night, between astronomical dusk and dawn. */
    private fun moonAngle(day: SolarDay): Float {
        // Equal dawn and dusk give no night span to halve, so the moon goes opposite solar noon.
        val mid = if (day.astroDawn == day.astroDusk) day.solarNoon + 12.0
            else (day.astroDusk + day.astroDawn) / 2.0
        // When dawn comes before dusk, their mean is in the day, so it moves 12 hours round. Dusk
        // 20 and dawn 4 give 12, then 0; dusk 22 and dawn 28 give 25, then 1.
        val hours = (if (day.astroDawn < day.astroDusk) {
            mid + 12.0   // the mid-point fell in the day
        } else mid) % 24.0
        return DialMath.timeToAngle(hours, day.solarNoon).toFloat()
    }

    private fun drawMoon(canvas: Canvas, frame: Frame, angle: Float, ambient: Boolean) {
        val a = angle * PI / 180
        MoonGlyph.draw(
            canvas,
            cx = (100 + 65 * cos(a)).toFloat(), cy = (100 + 65 * sin(a)).toFloat(),
            r = 9f, phase = frame.moonPhase, southern = frame.southern, dim = ambient,
        )
    }

    /** The hand from the centre to near the rim, with its hub. */
    private fun drawHand(canvas: Canvas, cx: Float, cy: Float, unit: Float, frame: Frame) {
        val day = frame.day
        val aroundNoon = DialMath.aroundNoon(frame.hours, day.solarNoon)
        val night = DialMath.nightAlpha(aroundNoon, day) > 0.95
        // Rotation 0 points up and grows clockwise: x follows sin and y follows -cos.
        val a = DialMath.timeToRotation(aroundNoon, day.solarNoon) * PI / 180
        val length = 82.0

        // In pixels, so dial lengths are multiplied by unit.
        val tipX = cx + (sin(a) * length * unit).toFloat()
        val tipY = cy - (cos(a) * length * unit).toFloat()

        // Awake, the hand gets two black shadow passes.
        line.strokeCap = Paint.Cap.ROUND
        line.color = if (frame.ambient) MARK else WHITE
        line.strokeWidth = (if (frame.ambient) 1.2f else 2.0f) * unit
        line.alpha = if (frame.ambient || night) (255 * 0.7f).roundToInt() else 255
        if (frame.ambient) {
            canvas.drawLine(cx, cy, tipX, tipY, line)
        } else {
            // Each pass also redraws the line, wider shadow first; shadow radii scale with unit.
            line.setShadowLayer(4f * unit, 0f, 0f, BLACK)
            canvas.drawLine(cx, cy, tipX, tipY, line)
            line.setShadowLayer(2f * unit, 0f, 0f, BLACK)
            canvas.drawLine(cx, cy, tipX, tipY, line)
            // Clear the shadow so nothing else drawn with line gets one.
            line.clearShadowLayer()
        }

        // Back to square ends for the ticks and hour marks.
        line.strokeCap = Paint.Cap.BUTT
        line.alpha = 255
        fill.shader = null
        fill.color = if (frame.ambient || night) GREY else WHITE
        canvas.drawCircle(cx, cy, 3f * unit, fill)
    }

    /**
     * The ambient dial: thin arcs for twilight and day instead of filled skies,
     * and no [DialMath.aroundNoon] fold.
     */
    private fun drawAmbientDial(canvas: Canvas, frame: Frame) {
        val day = frame.day
        line.strokeCap = Paint.Cap.BUTT
        // Radius 93, just inside the black ring that starts at 96.
        oval.set(7f, 7f, 193f, 193f)

        fun angle(t: Double) = DialMath.timeToAngle(t, day.solarNoon).toFloat()

        line.color = NAUTICAL
        line.strokeWidth = 1.2f
        arc(canvas, angle(day.astroDawn), angle(day.sunrise))
        arc(canvas, angle(day.sunset), angle(day.astroDusk))

        line.color = CIVIL
        line.strokeWidth = 1.8f
        arc(canvas, angle(day.sunrise), angle(day.sunset))

        drawMoon(canvas, frame, moonAngle(day), ambient = true)
        // Hour marks first, then the minute cue on top.
        drawHourRing(canvas, day, ambient = true)
        drawMinuteCue(canvas, frame.hours, day.solarNoon, 0.35f)
    }

    private fun arc(canvas: Canvas, start: Float, end: Float) {
        val sweep = sweepOf(start, end)
        // A stroked arc, not a wedge, since useCenter is false.
        if (sweep > 0f) canvas.drawArc(oval, start, minOf(sweep, 360f), false, line)
    }

    /** Scatters the stars evenly over the disc of radius 90 for [seed], once per seed. */
    private fun scatterStars(seed: Long) {
        if (seed == starsFor) return
        val random = Random(seed)
        // The order of random draws is fixed per seed; reordering them moves every star.
        for (i in 0 until STAR_COUNT) {
            val theta = random.nextDouble() * PI * 2
            // The square root keeps density even over the area; without it stars bunch at the
            // centre. Radius 90 stays inside the sky disc of radius 95.
            val dist = sqrt(random.nextDouble()) * 90
            val s = i * 4
            stars[s] = (100 + dist * cos(theta)).toFloat()
            stars[s + 1] = (100 + sin(theta) * dist).toFloat()
            // On average one star in five is large; alpha falls in [0.3, 0.8).
            stars[s + 2] = if (random.nextDouble() < 0.2) 1.2f else 0.6f
            stars[s + 3] = (random.nextDouble() * 0.5 + 0.3).toFloat()
        }
        starsFor = seed
    }

    /**
     * Sweep from [start] to [end] in degrees: a full circle from 359.999°,
     * wrapped once below -180°, otherwise none when negative.
     */
    private fun sweepOf(start: Float, end: Float): Float {
        val s = end - start
        return when {
            // Only a drop below -180° counts as wrapping past 0°: 300° to 60° sweeps 120°, while
            // 90° to 80° is empty, not 350°.
            s >= 359.999f -> 360f
            s >= 0f -> s
            s < -180f -> s + 360f
            else -> 0f
        }
    }

    /**
     * Ambients: [AMBIENT_MARKS] scales the hour marks' opacity;
     * [HOUR_MARK_INNER] is the inner radius of the marks between the 3-hour ones.
     */
    private companion object {
        private const val BLACK = 0xFF000000.toInt()
        const val AMBIENT_MARKS = 0.6f
        private const val WHITE = 0xFFFFFFFF.toInt()

        // Day-sky gradient stops at full day: zenith, middle, horizon, as RGB.
        val DAY_TOP = intArrayOf(0xDF, 0xF3, 0xFF)     // #DFF3FF
        val DAY_MID = intArrayOf(0xCF, 0xEA, 0xFF)     // #CFEAFF
        val DAY_BOTTOM = intArrayOf(0xEE, 0xF8, 0xFF)  // #EEF8FF

        private const val NIGHT = 0xFF0A0F2A.toInt()
        private const val NIGHT_SKY = 0xFF05070B.toInt()
        private const val GREY = 0xFF888888.toInt()
        val MOON = 0xFFD6D9E0.toInt()
        val MOON_DIM = 0xFF8A8D94.toInt()
        val MARK = 0xFFCFD6E6.toInt()

        private const val NAUTICAL = 0xFF1C2F5A.toInt()
        private const val CIVIL = 0xFF4A6FA5.toInt()

        // Day-sky gradient stops at dawn: zenith, middle, horizon, as RGB.
        val DAWN_TOP = intArrayOf(0x0A, 0x0F, 0x2A)     // #0A0F2A
        val DAWN_MID = intArrayOf(0x1C, 0x2F, 0x5A)     // #1C2F5A
        /**
         * Same as DAY_BOTTOM, so the horizon stop never changes with strength; DAWN_TOP and
         * DAWN_MID share NIGHT's and NAUTICAL's colours.
         */
        val DAWN_BOTTOM = intArrayOf(0xEE, 0xF8, 0xFF)  // #EEF8FF

        const val STAR_COUNT = 70
        val STAR = 0xFFCFD6E6.toInt()
        const val RIM = 102f          // outer end of the hour marks
        const val HOUR_MARK_INNER = 98.5f
    }
}
