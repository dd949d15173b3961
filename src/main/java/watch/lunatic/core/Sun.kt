package watch.lunatic.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Solar declination and equation of time, plus hour-angle geometry for altitude and boundary
 * crossings. The only inputs are the coordinate and the wall clock.
 *
 * This is an engine. It emits measures only (clock hours on the 24h dial plus altitude in
 * degrees); every caller-facing name is the caller's own.
 *
 * Atmospheric refraction is not modeled beyond the conventional -0.833 degree sunrise/sunset
 * threshold; the twilight instants use the plain -6 / -12 / -18 degree conventions.
 */
object Sun {
    private const val DAY_MS = 86_400_000.0
    private const val MINUTE_MS = 60_000.0

    // Classic degrees-below-horizon thresholds for the twilight boundaries.
    const val SUNRISE = -0.833
    const val CIVIL = -6.0
    const val NAUTICAL = -12.0
    const val ASTRONOMICAL = -18.0

    /** One local civil day's solar measures for a coordinate, on [zone]. */
    fun day(lat: Double, lng: Double, date: LocalDate, zone: ZoneId): SolarDay {
        // Instant of the solar noon nearest this local date's local noon.
        val noonGuessMs = date.atTime(12, 0).atZone(zone).toInstant().toEpochMilli().toDouble()
        val noonMs = solarNoonNear(noonGuessMs, lng)

        // Noon's hours in the observer's zone; every crossing is placed on the dial around it.
        val noonHours = DialMath.hoursInZone(noonMs.toLong(), zone)
        val instants = mutableMapOf<String, Instant?>()

        // One boundary on one side of noon: its dial hours around noon, and its absolute instant
        // under [key]. A boundary the sun stays above lands 12 h from noon on its side, one it
        // never reaches lands at noon; both record a null instant.
        fun dayAt(key: String, h0: Double, side: Int): Double = when (val c = crossing(noonMs, lat, lng, h0, side)) {
            is Crossing.At -> {
                // Every branch writes its key, so instants always ends up holding all eight keys,
                // with or without a value.
                instants[key] = Instant.ofEpochMilli(c.ms.toLong())
                val boundaryHours = DialMath.hoursInZone(c.ms.toLong(), zone)
                DialMath.aroundNoon(boundaryHours, noonHours)
            }
            Crossing.AlwaysAbove -> {
                instants[key] = null
                // If noon is at 12.1, sunrise lands at 0.1 and sunset at 24.1, spanning a full 24
                // h on the dial.
                noonHours + 12 * side
            }
            Crossing.AlwaysBelow -> {
                instants[key] = null
                noonHours
            }
        }

        // side -1 = dawn/sunrise (before noon), 1 = dusk/sunset (after noon).
        return SolarDay(
            solarNoon = noonHours,
            sunrise = dayAt("sunrise", SUNRISE, -1),
            sunset = dayAt("sunset", SUNRISE, 1),
            civilDawn = dayAt("civil_twilight_begin", CIVIL, -1),
            civilDusk = dayAt("civil_twilight_end", CIVIL, 1),
            nauticalDawn = dayAt("nautical_twilight_begin", NAUTICAL, -1),
            nauticalDusk = dayAt("nautical_twilight_end", NAUTICAL, 1),
            astroDawn = dayAt("astronomical_twilight_begin", ASTRONOMICAL, -1),
            astroDusk = dayAt("astronomical_twilight_end", ASTRONOMICAL, 1),
            noonAt = Instant.ofEpochMilli(noonMs.toLong()),
            instants = instants,
        )
    }

    /** Sun altitude in degrees at [epochMs] for a coordinate (no refraction). */
    fun altitudeAt(epochMs: Long, lat: Double, lng: Double): Double {
        val sun = sunAt(epochMs.toDouble())
        // Floor-mod keeps minutes in [0, 1440) for instants before 1970. For example, -60000 ms
        // gives 1439.
        val minutesUtc = (((epochMs % 86_400_000L) + 86_400_000L) % 86_400_000L) / MINUTE_MS
        // True solar time in minutes, then the hour angle in degrees.
        val trueSolarMin = minutesUtc + sun.eotMin + 4 * lng
        // Four minutes of time per degree. A true solar time of 720 min gives hour angle 0, and 0
        // min gives -180.
        val hourAngleDeg = trueSolarMin / 4 - 180
        val hourAngle = Math.toRadians(hourAngleDeg)
        val latRad = Math.toRadians(lat)
        return Math.toDegrees(
            asin(sin(latRad) * sin(sun.decl) + cos(latRad) * cos(sun.decl) * cos(hourAngle)),
        )
    }

    /**
     * Instant of solar noon nearest [targetMs], tried on the UTC day before, of and after it.
     * Each candidate is refined with three fixed-point steps on the equation of time.
     */
    private fun solarNoonNear(targetMs: Double, lng: Double): Double {
        val day = floor(targetMs / DAY_MS)
        var best = Double.NaN
        // Local noon can fall on the UTC day before or after its own, so three candidate days are
        // compared.
        for (off in -1..1) {
            val midnight = (day + off) * DAY_MS
            // The first guess ignores the equation of time and treats east longitudes as positive.
            // For example, lng 90 gives 360 min, which is 06:00 UTC.
            var ms = midnight + (720 - 4 * lng) * MINUTE_MS
            // Each step recomputes the equation of time at the latest estimate, since it changes
            // with the instant.
            repeat(3) { ms = midnight + (720 - 4 * lng - sunAt(ms).eotMin) * MINUTE_MS }
            if (best.isNaN() || abs(ms - targetMs) < abs(best - targetMs)) best = ms
        }
        return best
    }

    /**
     * The instant (ms) the sun crosses [h0] degrees: rise (side -1, before noon) or set
     * (side +1, after noon). Returns [Crossing.AlwaysAbove] or [Crossing.AlwaysBelow] when the
     * sun stays on one side of [h0] at noon, otherwise refines the instant with four fixed-point
     * steps of the hour-angle equation.
     */
    private fun crossing(noonMs: Double, lat: Double, lng: Double, h0: Double, side: Int): Crossing {
        val latRad = Math.toRadians(lat)
        val eot = sunAt(noonMs).eotMin
        var ms = noonMs
        repeat(4) { iter ->
            val sun = sunAt(ms)
            val cosH = (sin(Math.toRadians(h0)) - sin(latRad) * sin(sun.decl)) /
                (cos(latRad) * cos(sun.decl))
            // Only the first pass, at noon, decides the polar cases. Later passes clamp cosH so
            // acos never yields NaN when drifting declination pushes it just past ±1.
            if (iter == 0) {
                // Below -1, no hour angle brings the sun down to h0. Above 1, none brings it up to
                // h0.
                if (cosH < -1.0) return Crossing.AlwaysAbove
                if (cosH > 1.0) return Crossing.AlwaysBelow
            }
            val hourAngleMin = 4 * Math.toDegrees(acos(cosH.coerceIn(-1.0, 1.0)))
            // Shifts by how much the equation of time has changed since noon, then steps side
            // times the hour angle: side -1 goes before noon, +1 after.
            ms = noonMs - (sun.eotMin - eot) * MINUTE_MS + side * hourAngleMin * MINUTE_MS
        }
        return Crossing.At(ms)
    }

    private sealed interface Crossing {
        data class At(val ms: Double) : Crossing
        data object AlwaysAbove : Crossing
        data object AlwaysBelow : Crossing
    }

    private class SunState(val decl: Double, val eotMin: Double)

    /** Solar declination (radians) and equation of time (minutes) at epoch [ms]. */
    private fun sunAt(ms: Double): SunState {
        // 2,440,587.5 is the Julian date of the Unix epoch; t counts Julian centuries from
        // J2000.0.
        val jd = ms / DAY_MS + 2_440_587.5
        val t = (jd - 2_451_545.0) / 36_525.0
        // The double modulo keeps the mean longitude in [0, 360) before 2000, where t is negative.
        val geomMeanLongSun = ((280.46646 + t * (36000.76983 + 0.0003032 * t)) % 360 + 360) % 360
        val geomMeanAnomSun = 357.52911 + t * (35999.05029 - 0.0001537 * t)
        val eccentEarthOrbit = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
        val meanAnomRad = Math.toRadians(geomMeanAnomSun)
        val sunEqOfCtr = sin(meanAnomRad) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            sin(2 * meanAnomRad) * (0.019993 - 0.000101 * t) +
            sin(3 * meanAnomRad) * 0.000289
        val sunTrueLong = geomMeanLongSun + sunEqOfCtr
        val omegaDeg = 125.04 - 1934.136 * t
        val omegaRad = Math.toRadians(omegaDeg)
        val sunAppLongRad = Math.toRadians(sunTrueLong - 0.00569 - 0.00478 * sin(omegaRad))
        val meanObliqEcliptic = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
        val obliqEcliptic = meanObliqEcliptic + 0.00256 * cos(omegaRad)
        val obliqRad = Math.toRadians(obliqEcliptic)
        val decl = asin(sin(obliqRad) * sin(sunAppLongRad))

        val varY = tan(obliqRad / 2).let { it * it }
        val geomMeanLongSunRad = Math.toRadians(geomMeanLongSun)
        val eotMin = 4 * Math.toDegrees(
            varY * sin(2 * geomMeanLongSunRad) -
                2 * eccentEarthOrbit * sin(meanAnomRad) +
                4 * eccentEarthOrbit * varY * sin(meanAnomRad) * cos(2 * geomMeanLongSunRad) -
                0.5 * varY * varY * sin(4 * geomMeanLongSunRad) -
                1.25 * eccentEarthOrbit * eccentEarthOrbit * sin(2 * meanAnomRad),
        )
        return SunState(decl, eotMin)
    }
}
