package watch.lunatic.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Simplified lunar phase from a low-precision series, meant for a phase indicator rather than
 * anything that needs an exact moon phase.
 */
object Moon {

    /** Synodic-month phase as a fraction in [0, 1): 0 = new, 0.5 = full, 1 = new again. */
    fun phase(epochMs: Long): Double {
        // Days since the J2000.0 epoch (2000-01-01 12:00).
        val days = epochMs / 86_400_000.0 - 10957.5

        // Mean anomaly of the Sun, and its equation of centre.
        val sm = radians(357.529 + 0.98560028 * days)
        val sunLon = 280.459 + 0.98564736 * days + 1.915 * sin(sm) + 0.020 * sin(2 * sm)

        // Mean anomaly (mp) and elongation (d) of the Moon.
        val mp = radians(134.963 + 13.064993 * days)
        val d = radians(297.85 + 12.190749 * days)

        // Sun-Moon longitude difference, with the principal periodic terms.
        val diff = (218.316 + 13.176396 * days) +
            6.289 * sin(mp) +
            1.274 * sin(2 * d - mp) +
            0.658 * sin(2 * d) -
            0.186 * sin(sm) -
            0.059 * sin(2 * d - 2 * mp) -
            0.057 * sin(2 * d - mp - sm) +
            0.053 * sin(2 * d + mp) +
            0.046 * sin(2 * d - sm) +
            0.041 * sin(mp - sm) -
            0.035 * sin(d) -
            0.031 * sin(mp + sm)

        // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again maps any
        // difference into [0, 360). For example, -30 becomes 330 and 390 becomes 30.
        val phaseAngle = ((diff - sunLon) % 360.0 + 360.0) % 360.0
        return phaseAngle / 360.0
    }

    /** Illuminated fraction in [0, 1] for a phase value in [0, 1]. New = 0, full = 1. */
    fun illumination(phase: Double): Double = (1 - cos(2 * PI * phase)) / 2

    /**
     * New moon covers within 0.03 of either end. The quarters and full are 0.06-wide bands around
     * 0.25, 0.5 and 0.75. Negative input falls into new moon.
     */
    fun phaseName(phase: Double): String = when {
        phase < 0.03 || phase > 0.97 -> "new moon"
        phase < 0.22 -> "waxing crescent"
        phase < 0.28 -> "first quarter"
        phase < 0.47 -> "waxing gibbous"
        phase < 0.53 -> "full moon"
        phase < 0.72 -> "waning gibbous"
        phase < 0.78 -> "last quarter"
        else -> "waning crescent"
    }

    /**
     * No wrapping is done, since sin accepts any angle.
     */
    private fun radians(deg: Double): Double = deg * PI / 180.0
}
