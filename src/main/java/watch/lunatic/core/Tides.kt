package watch.lunatic.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

import org.json.JSONObject

/**
 * Tide levels from the harmonic constituents of the nearest gauge. The gauge
 * index is opened through [openCell], one 10-degree cell at a time.
 */
class Tides(
    private val models: TideModels,
    private val openCell: (String) -> String?,
) {
    /** Gauges per 10-degree grid cell, loaded on first use; constituents are
     *  "name,amplitude,phase" groups joined by ';'. */
    private val cells = HashMap<String, List<Gauge>>()

    /**
     * The gauge near a point: among gauges in the cells around the point,
     * the nearest within [GAUGE_MAX_KM], else null.
     */
    fun nearestGauge(lat: Double, lng: Double): Gauge? {
        val keys = linkedSetOf<String>()
        for (s in doubleArrayOf(-0.6, 0.0, 0.6)) for (w in doubleArrayOf(-0.9, 0.0, 0.9)) {
            val cellLat = floor((lat + s) / 10.0) * 10.0
            // A degree of longitude shrinks with latitude, so the offset widens to keep 60 km.
            val east = ((lng + w / cos(lat * PI / 180) + 540.0) % 360.0) - 180.0
            val cellLng = floor(east / 10.0) * 10.0
            keys.add("${cellLat.toInt()}_${cellLng.toInt()}")
        }
        var best: Gauge? = null
        for (key in keys) for (g in cell(key)) {
            val d = km(lat, lng, g.lat, g.lng)
            if (d <= GAUGE_MAX_KM && (best == null || d < best.km)) best = g.copy(km = d)
        }
        return best
    }

    private fun cell(key: String): List<Gauge> = cells.getOrPut(key) {
        val body = openCell(key) ?: return@getOrPut emptyList()
        val rows = JSONObject(body).getJSONArray("")
        List(rows.length()) { i ->
            val row = rows.getJSONArray(i)
            Gauge(
                row.getString(0), row.getDouble(1), row.getDouble(2),
                if (row.isNull(3)) null else row.getDouble(3),
                row.getString(4), row.getString(5), 0.0,
            )
        }
    }

    /**
     * One civil day of predicted levels, from local midnight over the next
     * 24 hours, datum added, with the main highs and lows of the day.
     * Without a gauge datum the sum of the amplitudes is used instead.
     */
    fun day(g: Gauge, day: LocalDate, zone: ZoneId): Day {
        val harmonics = g.constituents.split(';').map { c ->
            val parts = c.split(',')
            Harmonic(parts[0], parts[1].toDouble(), parts[2].toDouble())
        }
        val t0 = zoneMidnight(day, zone)
        val t1 = t0 + 24L * 3600L * 1000L
        val datum = g.datum ?: harmonics.sumOf { it.amplitude }
        val timeline = TidePredictor(models, harmonics, t0, t1).timeline()
        val mean = timeline.sum() / timeline.size
        val turns = mainTurns(
            TidePredictor(models, harmonics, t0, t1).extremes(), mean,
        ).map { e -> Turn(e.high, e.timeMs, e.level + datum) }
        val heights = DoubleArray(timeline.size) { timeline[it] + datum }
        return Day(
            day = day,
            name = g.name,
            km = g.km,
            source = g.source,
            hasDatum = g.datum != null,
            step = 24.0 / (timeline.size - 1),
            heights = heights,
            turns = turns,
            min = heights.min(),
            max = heights.max(),
        )
    }

    /**
     * Predicted levels between two instants, datum added, sampled every
     * ten minutes.
     */
    fun window(g: Gauge, startMs: Long, endMs: Long): Window {
        val harmonics = g.constituents.split(';').map { c ->
            val parts = c.split(',')
            Harmonic(parts[0], parts[1].toDouble(), parts[2].toDouble())
        }
        val datum = g.datum ?: harmonics.sumOf { it.amplitude }
        val p = TidePredictor(models, harmonics, startMs, endMs)
        val timeline = p.timeline()
        val heights = DoubleArray(timeline.size) { timeline[it] + datum }
        return Window(
            startMs = p.timelineMs[0],
            stepMs = 600_000L,
            heights = heights,
        )
    }

    /**
     * Predicted levels sampled every [stepMs] from [startMs]; [at]
     * interpolates between samples.
     */
    class Window(val startMs: Long, val stepMs: Long, val heights: DoubleArray) {
        val max: Double = heights.max()
        fun at(ms: Long): Double = tideAt(heights, (ms - startMs).toDouble() / stepMs, 1.0)
    }

    data class Day(
        val day: LocalDate,
        val name: String,
        val km: Double,
        val source: String,
        val hasDatum: Boolean,
        val step: Double,
        val heights: DoubleArray,
        val turns: List<Turn>,
        val min: Double,
        val max: Double,
    ) {
        /** Interpolated level at fractional local hour. */
        fun at(hours: Double): Double = tideAt(heights, hours, step)
    }

    data class Turn(val high: Boolean, val timeMs: Long, val height: Double)

    data class Gauge(
        val name: String,
        val lat: Double,
        val lng: Double,
        val datum: Double?,
        val source: String,
        val constituents: String,
        val km: Double,
    )

    companion object {
        /** Farthest distance a gauge may be from the point. */
        const val GAUGE_MAX_KM = 60.0

        fun zoneMidnight(day: LocalDate, zone: ZoneId): Long {
            // Start at UTC midnight and step back by the local hour of day,
            // floored to the second; repeated so zone transitions settle.
            var t = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            repeat(3) {
                val local = Instant.ofEpochMilli(t).atZone(zone)
                val hh = DialMath.hoursOf(local)
                val snapped = floor(hh * 3600.0 + 1e-6) / 3600.0
                // An hour on the day before steps forward; east of +12 it is the day itself.
                val sHours = if (local.toLocalDate() < day) snapped - 24.0 else snapped
                t -= (sHours * 3_600_000).toLong()
            }
            return t
        }

        /**
         * Highs above [mean] and lows below it from the time-ordered
         * [extremes], each run of the same kind collapsed into its most
         * extreme turn.
         */
        fun mainTurns(extremes: List<Extreme>, mean: Double): List<Extreme> = buildList {
            for (e in extremes) {
                if (if (e.high) e.level < mean else e.level > mean) continue
                val last = lastOrNull()
                if (last == null || last.high != e.high) { add(e); continue }
                if (if (e.high) e.level > last.level else e.level < last.level)
                    set(lastIndex, e)
            }
        }

        fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            fun r(d: Double) = d * PI / 180
            val dLat = r(lat2 - lat1)
            val dLon = r(lng2 - lng1)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(r(lat1)) * cos(r(lat2)) *
                (sin(dLon / 2) * sin(dLon / 2))
            return 2 * 6371 * asin(sqrt(h))
        }

        /** Catmull-Rom interpolation of [h], sampled every [step], at [t]. */
        fun tideAt(h: DoubleArray, t: Double, step: Double): Double {
            val n = h.size
            val i = minOf(n - 2, floor(t / step).toInt()).coerceAtLeast(0)
            val u = t / step - i
            val p0 = h[maxOf(0, i - 1)]
            val p1 = h[i]
            val p2 = h[i + 1]
            val p3 = h[minOf(n - 1, i + 2)]
            return 0.5 * (2 * p1 + (p2 - p0) * u +
                (2 * p0 - 5 * p1 + 4 * p2 - p3) * u * u +
                (3 * p1 - p0 - 3 * p2 + p3) * u * u * u)
        }
    }
}
