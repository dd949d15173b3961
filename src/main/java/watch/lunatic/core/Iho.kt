/*
 * Maps a constituent name to its node correction Corr(f, u) from the Astro angles N and p, and pp
 * for alpha2. Some branches give f and u directly as cosine and sine series in N and p. Others
 * build a sine sum and a cosine sum and let sc turn them into magnitude and angle, with u in
 * degrees. Mm always gets u = 0, and M3 derives its f from M2's. Any name not listed throws
 * IllegalStateException through error.
 */
package watch.lunatic.core

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** IHO fundamental node corrections (f, u), keyed by constituent name. */
object Iho {
    private const val D2R = PI / 180
    private const val R2D = 180 / PI

    fun correction(name: String, a: Astro): Corr {
        // Astro keeps its angles in degrees, but the trig series here need radians.
        val N = a.N * D2R
        val p = a.p * D2R
        return when (name) {
            "M2" -> m2(N)
            "O1" -> Corr(0.1871 * cos(N) + 1.0176 - 0.0147 * cos(2 * N),
                10.8 * sin(N) - 1.34 * sin(2 * N) + 0.19 * sin(3 * N))
            "K1" -> Corr(0.115 * cos(N) + 1.006 - 0.0088 * cos(2 * N) + 0.0006 * cos(3 * N),
                -8.86 * sin(N) + 0.68 * sin(2 * N) - 0.07 * sin(3 * N))
            "J1" -> Corr(0.1676 * cos(N) + 1.1029 - 0.017 * cos(2 * N) + 0.0016 * cos(3 * N),
                -12.94 * sin(N) + 1.34 * sin(2 * N) - 0.19 * sin(3 * N))
            "M1C", "M1" -> sc(sin(p) + 0.2 * sin(p - N), 2 * (cos(p) + 0.2 * cos(p - N)))
            "M1A" -> sc(-0.3593 * sin(2 * p) - 0.2 * sin(N) - 0.066 * sin(2 * p - N),
                1 + 0.3593 * cos(2 * p) + 0.2 * cos(N) + 0.066 * cos(2 * p - N))
            "M1B" -> sc(2.783 * sin(2 * p) + 0.558 * sin(2 * p - N) + 0.184 * sin(N),
                1 + 2.783 * cos(2 * p) + 0.558 * cos(2 * p - N) + 0.184 * cos(N))
            "Mm" -> Corr(1 - 0.1311 * cos(N) + 0.0538 * cos(2 * p) + 0.0205 * cos(2 * p - N), 0.0)
            "Mf" -> Corr(0.415 * cos(N) + 1.084 + 0.039 * cos(2 * N),
                -23.7 * sin(N) + 2.7 * sin(2 * N) - 0.4 * sin(3 * N))
            "M3" -> Corr(Math.pow(sqrt(m2(N).f), 3.0), -3.21 * sin(N))
            "K2" -> Corr(0.2863 * cos(N) + 1.0246 + 0.0083 * cos(2 * N) - 0.0015 * cos(3 * N),
                -17.74 * sin(N) + 0.68 * sin(2 * N) - 0.04 * sin(3 * N))
            "L2" -> sc(-0.2505 * sin(2 * p) - 0.1102 * sin(2 * p - N) - 0.0156 * sin(2 * p - 2 * N) - 0.037 * sin(N),
                1 - 0.2505 * cos(2 * p) - 0.1102 * cos(2 * p - N) - 0.0156 * cos(2 * p - 2 * N) - 0.037 * cos(N))
            "xi2", "eta2" -> sc(-0.439 * sin(N), 1 + 0.439 * cos(N))
            "delta2" -> sc(0.477 * sin(N), 1 - 0.477 * cos(N))
            "gamma2" -> sc(0.147 * sin(2 * (N - p)), 1 + 0.147 * cos(2 * (N - p)))
            "alpha2" -> {
                // For alpha2 the angle is lunar minus solar perigee, with each converted to
                // radians.
                val d = p - a.pp * D2R
                sc(-0.0446 * sin(d), 1 - 0.0446 * cos(d))
            }
            else -> error("no IHO fundamental for $name")
        }
    }

    /**
     * Shared by the M2 branch and by M3, whose f is this f to the 1.5 power. At N = 0, f =
     * 1.0007-0.0373+0.0002 = 0.9636 and u = 0, so M3's f is about 0.9459.
     */
    private fun m2(N: Double): Corr = Corr(
        1.0007 - 0.0373 * cos(N) + 0.0002 * cos(2 * N),
        -2.14 * sin(N)
    )

    /**
     * f is the length of the (cosU, sinU) vector and u its angle in degrees. For example, sinU 0
     * and cosU 1 give Corr(1.0, 0.0), and sinU 1 and cosU 1 give f ≈ 1.414 and u = 45.
     */
    private fun sc(sinU: Double, cosU: Double): Corr =
        Corr(sqrt(sinU * sinU + cosU * cosU), atan2(sinU, cosU) * R2D)
}
