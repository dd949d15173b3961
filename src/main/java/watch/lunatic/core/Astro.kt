/*
 * Computes, for one epoch-millisecond instant, five mean astronomical longitudes in degrees and
 * one combined angle. The instant is turned into a Julian day by jd. It is reduced to a time
 * variable d, fed through the coefficient polynomials by poly, and wrapped by mod360. The fields
 * are fixed in init and read by other code, for example Iho.
 */
package watch.lunatic.core

import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.floor
import kotlin.math.pow

/** Solar/lunar fundamentals for a given instant. */
class Astro(epochMs: Long) {
    val s: Double  // mean lunar longitude
    val h: Double  // mean solar longitude
    val p: Double  // lunar perigee longitude
    val N: Double  // lunar node longitude
    val pp: Double // solar perigee longitude
    val tPlusHMinusS: Double

    init {
        val j = jd(epochMs)
        // d is days since Julian day 2451545 divided by 36525, the variable every polynomial below
        // takes.
        val d = (j - 2451545) / 36525.0
        s = mod360(poly(LUNAR_LONGITUDE, d))
        h = mod360(poly(SOLAR_LONGITUDE, d))
        p = mod360(poly(LUNAR_PERIGEE, d))
        N = mod360(poly(LUNAR_NODE, d))
        pp = mod360(poly(SOLAR_PERIGEE, d))
        // Julian days begin at noon UTC, so frac is the fraction of a day since noon.
        val frac = j - floor(j)
        // This value is not wrapped, so it can fall outside [0, 360).
        tPlusHMinusS = 360.0 * frac + h - s
    }

    private companion object {
        val LUNAR_LONGITUDE = doubleArrayOf(218.3164591, 481267.88134236, -0.0013268, 1.8404961888276301e-6)
        val SOLAR_LONGITUDE = doubleArrayOf(280.46645, 36000.76983, 0.0003032)
        val LUNAR_PERIGEE = doubleArrayOf(83.353243, 4069.0137111, -0.0103238, -1.249172423269584e-5, 5.2634349176272435e-8)
        val LUNAR_NODE = doubleArrayOf(125.044555, -1934.1361849, 0.0020762, 2.1394493057487003e-6, -1.649729444371123e-8)
        val SOLAR_PERIGEE = doubleArrayOf(-77.06265000000002, 1.7190199999968172, 0.0004591, 4.8e-7)

        /**
         * Evaluates c[0] + c[1]x + c[2]x² + …; the array length sets the degree.
         */
        fun poly(c: DoubleArray, x: Double): Double {
            var r = c[0]
            for (i in 1 until c.size) r += c[i] * x.pow(i)
            return r
        }

        /**
         * Kotlin's % keeps the dividend's sign, hence the extra +360: -30 gives 330, and 400 gives
         * 40.
         */
        fun mod360(a: Double): Double = ((a % 360) + 360) % 360

        /** Julian day for epoch ms (UTC). */
        fun jd(ms: Long): Double {
            val z = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC)
            var Y = z.year
            var M = z.monthValue
            // The fraction of a second is truncated to whole milliseconds.
            val day = z.dayOfMonth + z.hour / 24.0 + z.minute / 1440.0 + z.second / 86400.0 + (z.nano / 1_000_000) / 86_400_000.0
            // January and February count as months 13 and 14 of the previous year. For 2000-01-01
            // 12:00 UTC, Y=1999, M=13, day=1.5, A=19 and B=-13, so the result is
            // 2452653+428+1.5-13-1524.5 = 2451545.0.
            if (M <= 2) { Y -= 1; M += 12 }
            val A = floor(Y / 100.0)
            val B = 2 - A + floor(A / 4)
            return floor(365.25 * (Y + 4716)) + floor(30.6001 * (M + 1)) + day + B - 1524.5
        }
    }
}
