/*
 * Snaps a timeline to fidelitySec boundaries, keeps only the harmonics that have a known model,
 * and evaluates the level as a sum of cosines. The amplitudes and phases of those cosines carry
 * node corrections, recomputed once per 24-hour block. Extremes are found by stepping the first
 * derivative, bisecting each sign change, and then repeatedly unlinking the least prominent
 * flagged point. The closure returned by correctedParams holds mutable state and expects
 * non-decreasing hours, so each public call creates a fresh one.
 */
package watch.lunatic.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Predicts a series of tide levels, and the highs and lows, from harmonic constants.
 */
class TidePredictor(
    private val models: TideModels,
    harmonics: List<Harmonic>,
    startMs: Long,
    endMs: Long,
    fidelitySec: Long = 600,
) {
    /**
     * The phase is stored in radians, so prepareParams can subtract it directly.
     */
    private class Con(val amplitude: Double, val phaseRad: Double, val model: TideModels.Model)
    private class Params(val a: DoubleArray, val w: DoubleArray, val phi: DoubleArray) {
        val size get() = a.size
    }

    /**
     * Both cons and harmonicsKept drop the same unknown names, so they list the same constituents.
     */
    private val cons = ArrayList<Con>()
    private val harmonicsKept: List<Harmonic>
    val timelineMs: LongArray
    private val t0: Long
    private val endHour: Double
    private val baseAstro: Astro
    private val isDoubleTide: Boolean

    private companion object {
        const val D2R = Math.PI / 180.0
        const val CORRECTION_INTERVAL_H = 24.0
        const val TOLERANCE_HOURS = 1.0 / 3600.0
    }

    init {
        harmonics.forEach { c ->
            val m = models.get(c.name) ?: return@forEach
            cons += Con(c.amplitude, c.phase * D2R, m)
        }
        harmonicsKept = harmonics.filter { models.get(it.name) != null }

        val stepMs = fidelitySec * 1000
        // The end is rounded up and the start down, so the whole range is covered. With
        // fidelitySec 600, startMs 1_000_500 and endMs 1_300_000, start is 600_000, end is
        // 1_800_000 and n is 3.
        val end = Math.ceil(endMs.toDouble() / 1000 / fidelitySec).toLong() * fidelitySec * 1000
        val start = Math.floor(startMs.toDouble() / 1000 / fidelitySec).toLong() * fidelitySec * 1000
        val n = ((end - start) / stepMs + 1).toInt()
        timelineMs = LongArray(n) { start + it * stepMs }
        t0 = timelineMs[0]
        endHour = (timelineMs.last() - t0) / 3_600_000.0
        baseAstro = Astro(t0)

        // A double tide: (M4 + MS4) / M2 > 0.25
        val m2 = amp("M2"); val m4 = amp("M4"); val ms4 = amp("MS4")
        // For example, M2 1.0, M4 0.2 and MS4 0.1 give 0.3, which counts as a double tide; that
        // sets minSpacing to zero in findExtremes.
        isDoubleTide = m2 > 0 && (m4 + ms4) / m2 > 0.25
    }

    private fun amp(name: String) = harmonicsKept.firstOrNull { it.name == name }?.amplitude ?: 0.0

    /** The parameters at an instant, with the IHO node corrections f and u. */
    private fun prepareParams(timeMs: Long): Params {
        val a = Astro(timeMs)
        val aa = ArrayList<Double>(); val ww = ArrayList<Double>(); val pp = ArrayList<Double>()
        for (c in cons) {
            // Zero-amplitude constituents are skipped, so the returned Params may be empty.
            if (c.amplitude == 0.0) continue
            // The astronomical argument is always taken at t0, while f and u come from the
            // requested instant. Time is in hours from t0, so speed is treated as degrees per
            // hour.
            val vt = c.model.value(baseAstro) * D2R
            val corr = c.model.correction(a)
            aa += c.amplitude * corr.f
            ww += c.model.speed * D2R
            pp += vt + corr.u * D2R - c.phaseRad
        }
        return Params(aa.toDoubleArray(), ww.toDoubleArray(), pp.toDoubleArray())
    }

    private fun correctedParams(): (Double) -> Params {
        // The first block's parameters are taken at its middle; with endHour 10 this is 5 hours.
        val center = min(CORRECTION_INTERVAL_H, endHour) / 2
        var corrected = prepareParams(t0 + (center * 3_600_000).toLong())
        var blockEnd = CORRECTION_INTERVAL_H
        return { h ->
            if (h >= blockEnd) {
                val blockMid = (blockEnd + min(blockEnd + CORRECTION_INTERVAL_H, endHour)) / 2
                corrected = prepareParams(t0 + (blockMid * 3_600_000).toLong())
                blockEnd += CORRECTION_INTERVAL_H
            }
            // The same instance is returned until the block changes, and findExtremes relies on
            // that identity.
            corrected
        }
    }

    private fun evalH(t: Double, p: Params): Double {
        var s = 0.0
        for (i in 0 until p.size) s += p.a[i] * cos(p.w[i] * t + p.phi[i])
        return s
    }
    /**
     * This is the derivative of evalH with respect to hours; evalHPrime2 is the second derivative.
     */
    private fun evalHPrime(t: Double, p: Params): Double {
        var s = 0.0
        for (i in 0 until p.size) s -= p.a[i] * p.w[i] * sin(p.w[i] * t + p.phi[i])
        return s
    }
    private fun evalHPrime2(t: Double, p: Params): Double {
        var s = 0.0
        for (i in 0 until p.size) s -= p.a[i] * p.w[i] * p.w[i] * cos(p.w[i] * t + p.phi[i])
        return s
    }

    /** The level at each instant of timelineMs, so of the same length. */
    fun timeline(): DoubleArray {
        val get = correctedParams()
        return DoubleArray(timelineMs.size) { i ->
            val h = (timelineMs[i] - t0) / 3_600_000.0
            evalH(h, get(h))
        }
    }

    /** The highs and lows, as [Extreme]s. */
    fun extremes(prominence: Double = 0.01): List<Extreme> =
        findExtremes(0.0, endHour, prominence, correctedParams())

    private fun findExtremes(
        fromHour: Double, toHour: Double, prominence: Double,
        getParams: (Double) -> Params,
    ): List<Extreme> {
        val raw = ArrayList<Extreme>()

        var params = getParams(max(0.0, fromHour))
        // With no constituents or no positive speed there is nothing to search.
        if (params.size == 0) return emptyList()
        val w = params.w
        var wDom = 0.0
        for (x in w) if (x > wDom) wDom = x
        if (wDom == 0.0) return emptyList()

        var wMax = 0.0; var aMax = 0.0
        for (i in 0 until params.size) {
            // Looks for the largest amplitude among speeds from 2π/30 to 2π radians per hour, that
            // is, periods of 1 to 30 hours.
            if (params.w[i] in (2 * Math.PI / 30)..(2 * Math.PI) && params.a[i] > aMax) {
                aMax = params.a[i]; wMax = params.w[i]
            }
        }
        if (wMax == 0.0) wMax = wDom
        // With wMax 0.5, the spacing is π/0.925, about 3.4 hours; same-type extremes closer than
        // this are merged later.
        val minSpacing = if (isDoubleTide) 0.0 else Math.PI / (wMax * 1.85)
        // The step is a quarter period of the fastest constituent, so wDom 1.0 gives about 1.571
        // hours.
        val oversample = Math.PI / (2 * wDom)

        var t = fromHour
        var prevParams = params
        var prevV = evalHPrime(t, prevParams)

        // This condition is the same as t <= toHour; the last step is clipped to toHour and the
        // loop then breaks.
        while (t + oversample <= toHour + oversample) {
            val searchParams = getParams(t)
            // When the block changes, prevV is recomputed with the new parameters, so both signs
            // compared come from one set.
            if (searchParams !== prevParams) {
                prevParams = searchParams
                prevV = evalHPrime(t, prevParams)
            }
            params = searchParams
            val nextT = min(t + oversample, toHour)
            val nextV = evalHPrime(nextT, params)
            // A sign change counts only when neither endpoint is exactly zero.
            if (prevV != 0.0 && nextV != 0.0 &&
                (if (prevV > 0) nextV < 0 else nextV > 0)
            ) {
                val extremeHour = bisect(t, nextT, prevV, params, TOLERANCE_HOURS)
                if (extremeHour in fromHour..toHour) {
                    val level = evalH(extremeHour, params)
                    // A negative second derivative marks a maximum.
                    val isHigh = evalHPrime2(extremeHour, params) < 0
                    raw += Extreme(floor(t0 + extremeHour * 60.0 * 60.0 * 1000.0).toLong(), level, isHigh)
                }
            }
            prevV = nextV
            if (nextT >= toHour) break
            t = nextT
        }

        // Debounce: drop the extremes whose prominence is under [prominence].
        if (raw.size <= 2) {
            return raw
        }
        val n = raw.size
        // Linked list over raw: prev[i] is the previous survivor, next[i] the next. The first
        // and last extremes are never removed.
        val prev = IntArray(n) { it - 1 }
        val next = IntArray(n) { it + 1 }

        fun evalProm(i: Int): Pair<Double, Boolean> {
            val L = prev[i]; val R = next[i]
            // End points get infinite prominence and are never flagged.
            if (L < 0 || R >= n) return Double.POSITIVE_INFINITY to false
            val localProm = min(abs(raw[i].level - raw[L].level), abs(raw[R].level - raw[i].level))
            val leftH = (raw[i].timeMs - raw[L].timeMs) / 3_600_000.0
            val rightH = (raw[R].timeMs - raw[i].timeMs) / 3_600_000.0
            // A merge is flagged when a neighbour of the same type lies within minSpacing.
            val merge = minSpacing > 0 && (
                (leftH < minSpacing && raw[i].high == raw[L].high) ||
                (rightH < minSpacing && raw[i].high == raw[R].high))
            return localProm to (localProm < prominence || merge)
        }
        // Scans the survivors strictly between the first and last. It returns the flagged one with
        // the smallest prominence, or -1 if none is flagged.
        fun findWorst(): Int {
            var worst = -1; var minP = Double.POSITIVE_INFINITY
            var i = next[0]
            while (next[i] < n) {
                val (p, flag) = evalProm(i)
                if (flag && p < minP) { minP = p; worst = i }
                i = next[i]
            }
            return worst
        }
        // After each removal every survivor is re-evaluated, since unlinking one point changes its
        // neighbours' prominence.
        var i = findWorst()
        while (i != -1) {
            val L = prev[i]
            next[L] = next[i]
            prev[next[i]] = L
            i = findWorst()
        }

        // Walks the survivor list from index 0 until next reaches n.
        val result = ArrayList<Extreme>()
        var idx = 0
        while (idx < n) {
            result += raw[idx]
            idx = next[idx]
        }
        return result
    }

    /**
     * Keeps fa as the sign at a and halves the interval until it is under tol. A 1.571-hour
     * interval with a one-second tolerance needs 13 halvings.
     */
    private fun bisect(a0: Double, b0: Double, fa0: Double, params: Params, tol: Double): Double {
        var a = a0; var b = b0; var fa = fa0
        while (b - a >= tol) {
            val m = (a + b) / 2
            val fm = evalHPrime(m, params)
            if (fm == 0.0) return m
            if (if (fa > 0) fm > 0 else fm < 0) { a = m; fa = fm } else b = m
        }
        return (a + b) / 2
    }
}
