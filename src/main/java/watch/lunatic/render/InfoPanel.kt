package watch.lunatic.render

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import watch.lunatic.LunaticState
import watch.lunatic.core.DialMath
import watch.lunatic.core.Moon
import watch.lunatic.core.SolarDay
import watch.lunatic.core.Tides

/**
 * Info panels drawn on one dial face: a time page and a moon and tide page.
 *
 * Everything is laid out on one shared 200 box centred at 100, 100 and
 * scaled to the canvas.
 */
class InfoPanel {

    /** The data a panel reads. */
    data class Info(
        val frame: Frame,
        val zone: ZoneId,
        val lat: Double,
        val lng: Double,
        val source: String,
        val tide: LunaticState.Tide?,
    )

    fun draw(c: Canvas, width: Int, height: Int, info: Info, page: Int) {
        // Fits TIDE_RIM into half the short side: a 400×450 canvas gives 200 / 102 ≈ 1.96.
        val s = min(width, height) / 2f / TIDE_RIM
        c.save()
        c.translate(width / 2f, height / 2f)
        c.scale(s, s)
        c.translate(-C, -C)
        // Any page other than TIME draws the moon page.
        if (page == TIME) {
            c.drawCircle(C, C, GLASS_R, glass)
            c.drawCircle(C, C, GLASS_R, rim)
            timePage(c, info)
        } else {
            c.drawCircle(C, C, TIDE_GLASS_R, tideGlass)
            moonPage(c, info)
        }
        c.restore()
    }

    companion object {
        const val PAGES = 3
        const val TIME = 1
        const val MOON = 2

        private const val C = 100f
        private const val GLASS_R = 93f
        // The moon page uses a slightly larger glass under the tide ring.
        private const val TIDE_GLASS_R = 96f
        private const val TIDE_RIM = 102f
        private const val TIDE_INNER = 70f
        private const val TIDE_MAX_DEPTH = 32.0
        private const val NOW_LINE_MIN_R = 71f
        private const val RING_STEPS = 288
        private const val SUN_R = 70.5f
        private const val SUN_SIZE = 11f
        private const val HEIGHT_R = 82f
        private const val HEIGHT_SIZE = 11f
        private const val HOUR_MS = 3_600_000L
        private const val BLEND_MS = 90 * 60_000L
        private const val PRIMARY = 0xFFF2F5FA.toInt()
        private const val SECONDARY = 0xD0CFD6E6.toInt()
        private const val MUTED = 0x99CFD6E6.toInt()
        private const val TIDE_TEXT = 0xFFA6ECF5.toInt()

        // A readable line per location source.
        private val SOURCE = mapOf(
            "device" to "from your watch",
            "zone" to "from your time zone",
            "region" to "rough, from time zone",
            "default" to "default, Bournemouth",
            "debug" to "debug",
        )

        // Hours of day as a 24-hour "HH:MM", wrapped into one day.
        fun hm(h: Double): String {
            // The double modulo wraps negatives: hm(-1.5) gives 22.5 and prints "22:30".
            val wrapped = ((h % 24.0) + 24.0) % 24.0
            // The 1e-6 keeps a value like 794.9999999 minutes from flooring down a minute. The %
            // 1440 stops a near-midnight value printing as 24:00.
            val mins = Math.floor(wrapped * 60 + 1e-6).toInt() % 1440
            return "%02d:%02d".format(mins / 60, mins % 60)
        }

        private val SHORT_DATE = DateTimeFormatter.ofPattern("EEE d MMM")

        // Short day and date in upper case, with any dots stripped.
        fun shortDate(f: Frame): String = f.date.format(SHORT_DATE.withLocale(Locale.getDefault()))
            .replace(".", "").uppercase()

        // The zone's current offset: "GMT", "GMT+1", "GMT-5:30". A
        // whole-hour zone drops the minutes.
        fun offsetLabel(zone: ZoneId): String {
            // The offset is taken at the current instant, not the frame's date, so a dial set
            // across a DST change still shows today's offset.
            val total = zone.rules.getOffset(Instant.now()).totalSeconds
            if (total == 0) return "GMT"
            val sign = if (total < 0) "-" else "+"
            // Split after the sign so west-of-UTC zones keep their minutes.
            val h = abs(total) / 3600
            // For -19800 seconds, h is 5 and m is 30, giving "GMT-5:30"; 3600 gives "GMT+1".
            val m = abs(total) % 3600 / 60
            return if (m == 0) "GMT$sign$h" else String.format("GMT$sign$h:%02d", m)
        }
    }

    // Paints are built once and reused.
    private val glass = glassPaint(GLASS_R)
    /**
     * A separate paint is needed because the gradient radius differs.
     */
    private val tideGlass = glassPaint(TIDE_GLASS_R)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 0.5f
        color = 0x33CFD6E6
    }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Shared by every text draw, so each caller sets typeface, size and colour before drawing.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val water = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // Brighter toward the water's inner edge, fading out at the rim.
        shader = RadialGradient(
            C, C, TIDE_RIM, intArrayOf(0x7A6FD3E6, 0x2E6FD3E6), floatArrayOf(0.82f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    private val waterEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 0.9f
        color = 0xE6A6ECF5.toInt()
        strokeJoin = Paint.Join.ROUND
    }
    private val nowLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f
        color = 0xF2FFFFFF.toInt()
        strokeCap = Paint.Cap.ROUND
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    // Reused on every tide ring draw.
    private val path = Path()

    private val light = Typeface.create("sans-serif-light", Typeface.NORMAL)
    private val regular = Typeface.create("sans-serif", Typeface.NORMAL)
    private val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    private fun glassPaint(r: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        shader = RadialGradient(
            C, C, r, intArrayOf(0xEB050709.toInt(), 0xC4050709.toInt()),
            floatArrayOf(0.55f, 1f), Shader.TileMode.CLAMP,
        )
    }

    private fun timePage(c: Canvas, info: Info) {
        val f = info.frame
        val day = f.day
        line(c, hm(f.hours), 104f, 37f, light, PRIMARY)
        // Spacing is reset at once because later lines share this paint.
        text.letterSpacing = 0.06f
        line(c, shortDate(f), 130f, 18f, medium, PRIMARY)
        text.letterSpacing = 0f
        // The next upcoming event shows in the primary colour.
        val next = nextSunEvent(f, day)
        val hasRise = day.instants["sunrise"] != null
        val hasSet = day.instants["sunset"] != null
        // When sunrise or sunset would land on noon's label, noon keeps
        // only its tick.
        val crowded = (hasRise && clash(day, day.sunrise)) ||
            (hasSet && clash(day, day.sunset))
        sunAt(c, day, day.sunrise, hasRise, next == 0, named = true)
        sunAt(c, day, day.solarNoon, true, next == 1, named = !crowded)
        sunAt(c, day, day.sunset, hasSet, next == 2, named = true)
    }

    /** True when an event's label would land near the top of the label
     * ring, where noon's label sits. */
    private fun clash(d: SolarDay, hours: Double): Boolean {
        val (x, y) = labelPoint(d, hours)
        return abs(x - C) < SUN_SIZE * 2.9f && abs(y - (C - SUN_R)) < SUN_SIZE * 1.3f
    }

    // Where an event's time label sits: on a ring of radius SUN_R, at the
    // event's bearing on the dial.
    private fun labelPoint(d: SolarDay, hours: Double): Pair<Float, Float> {
        val rad = DialMath.timeToAngle(hours, d.solarNoon) * PI / 180
        return (C + SUN_R * cos(rad)).toFloat() to (C + SUN_R * sin(rad)).toFloat()
    }

    // The next sun event still ahead today, in the caller's slots:
    // 0 rise, 1 noon, 2 set. Falls back to the rise once all have passed.
    private fun nextSunEvent(f: Frame, d: SolarDay): Int {
        val x = DialMath.aroundNoon(f.hours, d.solarNoon)
        return when {
            (d.instants["sunrise"] != null && x < d.sunrise) -> 0
            x < d.solarNoon -> 1
            (d.instants["sunset"] != null && x < d.sunset) -> 2
            else -> 0
        }
    }

    // A short tick at the event's bearing; a named event also writes its
    // time at its label point.
    private fun sunAt(
        c: Canvas, d: SolarDay, hours: Double, has: Boolean, next: Boolean, named: Boolean,
    ) {
        if (!has) return
        val rad = DialMath.timeToAngle(hours, d.solarNoon) * PI / 180
        val ca = cos(rad).toFloat()
        val sa = sin(rad).toFloat()
        mark.color = if (next) PRIMARY else SECONDARY
        mark.strokeWidth = 1.6f
        // The tick runs from 88 to 92.5, just inside GLASS_R.
        c.drawLine(C + 88f * ca, C + 88f * sa, C + 92.5f * ca, C + 92.5f * sa, mark)
        if (!named) return
        text.typeface = if (next) medium else regular
        text.textSize = SUN_SIZE
        text.color = if (next) PRIMARY else SECONDARY
        val (x, y) = labelPoint(d, hours)
        // 3.96 is 0.36 of SUN_SIZE. It lowers the baseline so the label centres on its point.
        c.drawText(hm(hours), x, y + 3.96f, text)
    }

    private fun moonPage(c: Canvas, info: Info) {
        val f = info.frame
        // The tide ring, when there is a tide window to draw.
        val window = info.tide?.window
        // The ring is drawn first so the moon glyph and text sit on top of it.
        if (window != null) tideRing(c, f, window, info.zone)
        MoonGlyph.draw(c, C, 50f, 20f, f.moonPhase, f.southern, false)
        line(c, Moon.phaseName(f.moonPhase), 94f, 15f, regular, PRIMARY)
        line(c, "${(Moon.illumination(f.moonPhase) * 100).roundToInt()}% lit", 112f, 15f, regular, PRIMARY)
        val tide = info.tide
        if (tide != null) {
            if (tide.gauge == null) {
                line(c, "no tide gauge within 60 km", 131f, 8f, regular, MUTED)
            } else {
                // The next high or low water, with its time and height.
                val next = nextTurn(info, f)
                // With no turn found, the line is left out.
                if (next != null) {
                    val arrow = if (next.high) "\u2191" else "\u2193" // ↑ ↓
                    line(
                        c, ("$arrow ${if (next.high) "high" else "low"}" +
                            " ${clock(next.timeMs, info.zone)} \u00b7 %.1f m").format(next.height),
                        131f, 11f, regular, TIDE_TEXT,
                    )
                }
            }
        }
        // Zone offset and coordinates.
        line(
            c, "${offsetLabel(info.zone)} \u00b7 %.2f, %.2f".format(info.lat, info.lng),
            149f, 9f, regular, SECONDARY,
        )
        // Where the place came from.
        line(c, SOURCE[info.source] ?: info.source, 159f, 8f, regular, MUTED)
    }

    // The tide ring: a day of water levels, twelve hours either side of
    // now, painted inward from the rim. Higher water reaches further in,
    // but never inside TIDE_INNER.
    private fun tideRing(c: Canvas, f: Frame, w: Tides.Window, zone: ZoneId) {
        // The window's highest level maps to TIDE_MAX_DEPTH inward.
        val perMetre = (TIDE_MAX_DEPTH / max(w.max, 1e-6)).toFloat()
        val noon = f.day.solarNoon
        // Epoch ms of the dial moment: zone midnight of the frame's date plus its hours. nextTurn
        // builds the same value so both agree.
        val mid = Tides.zoneMidnight(f.date, zone) + (f.hours * HOUR_MS).toLong()
        val t0 = mid - 12 * HOUR_MS
        // The last BLEND_MS of the ring fades toward the level a day earlier,
        // so the ring closes without a step.
        val blend = mid + (12 * HOUR_MS - BLEND_MS)

        path.reset()
        // EVEN_ODD makes the rim disc minus the area inside the polyline the filled region, so
        // water shows only between the polyline and the rim.
        path.fillType = Path.FillType.EVEN_ODD
        path.addCircle(C, C, TIDE_RIM, Path.Direction.CW)
        // One polyline both cuts the water out of the rim disc and draws its
        // edge.
        val poly = Path()
        // The range is inclusive, giving 289 points 5 minutes apart (86,400,000 / 288 = 300,000
        // ms). The last point falls on the first one's bearing.
        for (i in 0..RING_STEPS) {
            val t = t0 + i * (24 * HOUR_MS / RING_STEPS)
            var level = w.at(t)
            if (t > blend) {
                val p = (t - blend).toDouble() / BLEND_MS
                // At the last step t is mid plus 12 hours and p reaches 1, so the level equals
                // w.at(t0) and the ring ends on its starting value. p climbs from 0 over the final
                // 90 minutes.
                level = level * (1 - p) + w.at(t - 24 * HOUR_MS) * p
            }
            // The bearing uses hours offset from now, so the ring turns with the same dial mapping
            // as the sun ticks.
            val rad = DialMath.timeToAngle(f.hours + (t - mid) / HOUR_MS.toDouble(), noon) * PI / 180
            val r = tideRingRadius(perMetre, level)
            if (i == 0) poly.moveTo((C + r * cos(rad)).toFloat(), (C + r * sin(rad)).toFloat())
            else poly.lineTo((C + r * cos(rad)).toFloat(), (C + r * sin(rad)).toFloat())
        }
        // Closing joins the last point back to the first, which the blend has made equal.
        poly.close()
        path.addPath(poly)
        c.drawPath(path, water)
        // The edge is stroked after the fill so it stays visible over the water.
        c.drawPath(poly, waterEdge)

        // A needle from the rim to a dot at the current level, with the
        // height written beside it.
        val rad = DialMath.timeToAngle(f.hours, noon) * PI / 180
        val level = w.at(mid)
        val r = tideRingRadius(perMetre, level)
        val nowCa = cos(rad).toFloat()
        val nowSa = sin(rad).toFloat()
        // Stop short of the dot, but never inside NOW_LINE_MIN_R.
        val lineEnd = max(r - 4f, NOW_LINE_MIN_R)
        // The needle starts at 101.5, just inside TIDE_RIM.
        c.drawLine(C + 101.5f * nowCa, C + 101.5f * nowSa, C + lineEnd * nowCa, C + lineEnd * nowSa, nowLine)
        // A 2.6 dark disc under a 1.8 white one leaves a dark ring 0.8 wide.
        dot.color = 0xFF050B0B.toInt()
        c.drawCircle(C + r * nowCa, C + r * nowSa, 2.6f, dot)
        dot.color = 0xFFFFFFFF.toInt()
        c.drawCircle(C + r * nowCa, C + r * nowSa, 1.8f, dot)
        // Clamped at zero to match the radius clamp.
        val h = String.format("%.1f m", max(0.0, level))
        heightLabel(c, nowCa, nowSa, h)
    }

    // The height label at HEIGHT_R along the dot's bearing, pushed
    // sideways by half its width and height so it clears the needle, with a
    // dark shadow for legibility over the water.
    private fun heightLabel(c: Canvas, ca: Float, sa: Float, h: String) {
        text.typeface = medium
        text.textSize = HEIGHT_SIZE
        text.color = TIDE_TEXT
        val w = text.measureText(h)
        // (sa, -ca) is perpendicular to the needle. A vertical needle shifts by half the text
        // width, a horizontal one by half the 7.92 text height, plus a 3-unit gap.
        val shift = abs(sa) * w / 2 + abs(ca) * 7.92f / 2 + 3f
        // The text paint is shared, so the shadow is cleared straight after this draw.
        text.setShadowLayer(2.2f, 0f, 0f, 0xFF050B0B.toInt())
        c.drawText(
            h,
            C + HEIGHT_R * ca + shift * sa,
            C + HEIGHT_R * sa + shift * -ca + 7.92f / 2,
            text,
        )
        text.clearShadowLayer()
    }

    // The first tide turn after this dial moment: today's list past here,
    // else tomorrow's first. Null when there is none.
    private fun nextTurn(info: Info, f: Frame): Tides.Turn? {
        val mid = Tides.zoneMidnight(f.date, info.zone) + (f.hours * HOUR_MS).toLong()
        // A turn at exactly mid is skipped. Tomorrow's first is used only when none of today's
        // remain. Null if there is no tide or both lists are empty.
        return info.tide?.today?.turns?.firstOrNull { it.timeMs > mid }
            ?: info.tide?.tomorrow?.turns?.firstOrNull()
    }

    private fun clock(ms: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(ms).atZone(zone).let { "%02d:%02d".format(it.hour, it.minute) }

    // One centred line of text at the given height.
    private fun line(c: Canvas, s: String, y: Float, size: Float, face: Typeface, color: Int) {
        text.typeface = face
        text.textSize = size
        text.color = color
        c.drawText(s, C, y, text)
    }

    /**
     * Negative levels clamp to the rim, and the radius never goes inside TIDE_INNER. With w.max 2
     * m, perMetre is 16: a 1.5 m level gives 102 - 24 = 78, and 2 m gives exactly 70.
     */
    private fun tideRingRadius(perMetre: Float, level: Double): Float {
        val h = max(0.0, level).toFloat()
        return max(TIDE_INNER, TIDE_RIM - h * perMetre)
    }
}
