package watch.lunatic.core

import java.time.Instant

/**
 * One day's solar measures. Clock-hour fields are doubles on the local 24h dial (see
 * [DialMath.hoursInZone]), placed around [solarNoon], so they may fall outside 0..24. An absent
 * boundary the sun never crosses because it stays above it sits 12h from [solarNoon] on its own
 * side; one it never reaches sits at [solarNoon].
 */
data class SolarDay(
    val solarNoon: Double,
    // Sunrise/sunset use the refraction-lifted 50' threshold; the three twilights the classic
    // -6/-12/-18 degree "degrees below the geometric horizon" conventions.
    val sunrise: Double,
    val sunset: Double,
    val civilDawn: Double,
    val civilDusk: Double,
    val nauticalDawn: Double,
    val nauticalDusk: Double,
    val astroDawn: Double,
    val astroDusk: Double,
    /** The instant of solar noon. */
    val noonAt: Instant,
    /** Wall-clock [Instant] per solar key; null = no such boundary today. */
    val instants: Map<String, Instant?>,
)
