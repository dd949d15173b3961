package watch.lunatic.core

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.roundToInt

object DialMath {

    /** Hours-of-day in the given zone for epoch ms, as a fractional number in [0, 24). */
    fun hoursInZone(epochMs: Long, zone: ZoneId): Double =
        hoursOf(Instant.ofEpochMilli(epochMs).atZone(zone))

    fun hoursOf(t: ZonedDateTime): Double =
        t.hour + t.minute / 60.0 + (t.second + t.nano / 1e9) / 3600.0

    /** Time-of-day hour → dial angle in degrees (solar noon up, clockwise). */
    fun timeToAngle(t: Double, solarNoon: Double): Double = timeToRotation(t, solarNoon) - 90

    /** Night-sky alpha for the backdrop: 1 by night, 0 by day, fading through astronomical twilight. */
    fun nightAlpha(t: Double, d: SolarDay): Double = when {
        // Assumes astroDawn < sunrise < sunset < astroDusk on one day. Halfway from astroDawn to
        // sunrise, alpha is 0.5.
        t >= d.astroDusk || t <= d.astroDawn -> 1.0
        t > d.astroDawn && t < d.sunrise -> 1.0 - (t - d.astroDawn) / (d.sunrise - d.astroDawn)
        t > d.sunset && t < d.astroDusk -> (t - d.sunset) / (d.astroDusk - d.sunset)
        else -> 0.0
    }

    /** Day-sky alpha: bright sky around solar noon, fading in from sunrise and out to sunset. */
    fun daySkyStrength(t: Double, d: SolarDay): Double {
        // Quarter points of daylight. With sunrise 6 and sunset 18 these are 9 and 15, and at 7.5
        // strength is 0.5.
        val d1 = d.sunrise + (d.sunset - d.sunrise) * 0.25
        val d2 = d.sunrise + (d.sunset - d.sunrise) * 0.75
        return when {
            t <= d.sunrise || t >= d.sunset -> 0.0
            t < d1 -> (t - d.sunrise) / (d1 - d.sunrise)
            t <= d2 -> 1.0
            else -> 1.0 - (t - d2) / (d.sunset - d2)
        }
    }

    /** Time → dial rotation in degrees (0 at solar noon, ±180 opposite it). */
    fun timeToRotation(t: Double, solarNoon: Double): Double {
        // Wraps the offset into [-12, 12]. With t 1 and noon 12.5, d is -11.5, giving -172.5
        // degrees. Exactly 12 stays 12, giving 180.
        var d = t - solarNoon
        if (d > 12) d -= 24
        if (d < -12) d += 24
        return d / 24 * 360
    }

    fun lerp(a: Double, b: Double, t: Double): Double = a + (b - a) * t

    /** Linearly interpolate two [r, g, b] colors by t (0..1); opaque result. */
    fun lerpRgb(c1: IntArray, c2: IntArray, t: Double): Int {
        val r = lerp(c1[0].toDouble(), c2[0].toDouble(), t).roundToInt()
        val g = lerp(c1[1].toDouble(), c2[1].toDouble(), t).roundToInt()
        val b = lerp(c1[2].toDouble(), c2[2].toDouble(), t).roundToInt()
        // Not clamped: channels must lie in 0..255 and t in 0..1, or bits spill into neighbouring
        // channels.
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** Shift h into [noon-12, noon+12] so the dial never wraps. */
    fun aroundNoon(h: Double, solarNoon: Double): Double {
        var d = h - solarNoon
        if (d > 12) d -= 24
        if (d < -12) d += 24
        return solarNoon + d
    }
}
