/*
 * Checks TideModels, parsed from the bundled constituents JSON, and Tides, which reads per-cell
 * gauge files through a loader that returns null where no file exists. The tests cover the
 * nearest-gauge search, one predicted day against independent figures, local midnight across
 * daylight saving, the reduction of extremes to main turns, interpolation in sampled heights,
 * constituent speeds and node corrections, and how a named constituent makes or prevents a double
 * tide.
 */
package watch.lunatic.core

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import watch.lunatic.LunaticState

class TidesTest {
    private val models = TideModels(File("src/main/assets/tide-constituents.json").readText())
    /**
     * The loader gets a cell key and returns the file's text; runCatching turns a missing file
     * into null.
     */
    private val tides = Tides(models) { runCatching { File("src/main/assets/tides/$it.json").readText() }.getOrNull() }
    private fun ms(utc: String) = Instant.parse(utc).toEpochMilli()

    @Test
    fun theNearestGaugeWithin60Km() {
        assertEquals("Bournemouth", tides.nearestGauge(LunaticState.DEFAULT_LAT, LunaticState.DEFAULT_LNG)!!.name)
        assertEquals("Swanage Pier", tides.nearestGauge(50.61, -1.96)!!.name)
        assertEquals("San Francisco (Golden Gate)", tides.nearestGauge(37.7749, -122.4194)!!.name)
        // Madrid has no gauge within range.
        assertNull(tides.nearestGauge(40.4168, -3.7038)) // Madrid
        // Due north of Southampton's gauge: 57 km is near enough, 63 km is not.
        assertEquals("Southampton", tides.nearestGauge(51.40, -1.3931)!!.name)
        assertNull(tides.nearestGauge(51.45, -1.3931))
        // At 60°N a gauge 58 km east, across a cell edge 1° away, is still near enough.
        val north = Tides(models) { if (it == "60_0") """{"": [["East", 60.0, 0.05, null, "test", "M2,1,0"]]}""" else null }
        assertEquals("East", north.nearestGauge(60.0, -1.0)?.name)
    }

    @Test
    fun bournemouthsDayMatchesAnIndependentPrediction() {
        // @neaps/tide-predictor on the same constants, 16 Dec 2026 (GMT), above LAT.
        val expected = listOf(
            Triple(true, "04:56", 1.946), Triple(false, "07:57", 1.306),
            Triple(true, "11:08", 1.778), Triple(false, "20:26", 1.057),
        )
        val zone = ZoneId.of("Europe/London")
        val day = tides.day(tides.nearestGauge(50.7143, -1.8749)!!, LocalDate.of(2026, 12, 16), zone)
        assertEquals(expected.map { it.first }, day.turns.map { it.high })
        for ((e, turn) in expected.zip(day.turns)) {
            val at = Instant.ofEpochMilli(turn.timeMs).atZone(zone).toLocalTime()
            // Times must agree within 15 minutes and heights within 0.15 m.
            assertEquals(LocalTime.parse(e.second).toSecondOfDay().toDouble(), at.toSecondOfDay().toDouble(), 15 * 60.0)
            assertEquals(e.third, turn.height, 0.15)
        }
        // day.at takes local clock hours; 4:56 is 4.933.
        assertEquals(1.946, day.at(4 + 56 / 60.0), 0.15)
    }

    @Test
    fun zoneMidnightFollowsDaylightSaving() {
        val london = ZoneId.of("Europe/London")
        // Before the spring change, London midnight is 00:00 UTC. After it, summer time puts
        // midnight at 23:00 UTC the day before. On 27 October midnight is still in summer time.
        assertEquals(ms("2024-03-31T00:00:00Z"), Tides.zoneMidnight(LocalDate.of(2024, 3, 31), london))
        assertEquals(ms("2024-03-31T23:00:00Z"), Tides.zoneMidnight(LocalDate.of(2024, 4, 1), london))
        assertEquals(ms("2024-10-26T23:00:00Z"), Tides.zoneMidnight(LocalDate.of(2024, 10, 27), london))
        assertEquals(ms("2024-10-28T00:00:00Z"), Tides.zoneMidnight(LocalDate.of(2024, 10, 28), london))
        // New York had moved to UTC−4 on 10 March 2024, so midnight on the 11th is 04:00 UTC.
        assertEquals(ms("2024-03-11T04:00:00Z"), Tides.zoneMidnight(LocalDate.of(2024, 3, 11), ZoneId.of("America/New_York")))
        // East of +12 (New Zealand's summer) and west of -10: the day's own midnight.
        assertEquals(ms("2026-12-15T11:00:00Z"), Tides.zoneMidnight(LocalDate.of(2026, 12, 16), ZoneId.of("Pacific/Auckland")))
        assertEquals(ms("2026-12-16T11:00:00Z"), Tides.zoneMidnight(LocalDate.of(2026, 12, 16), ZoneId.of("Pacific/Pago_Pago")))
    }

    @Test
    fun mainTurnsKeepTheExtremeOfEachRunOnItsSideOfTheMean() {
        // With mean 0: the highs 1.0 and 1.2 keep 1.2. Then −0.5, −0.1 (marked high) and −0.7 lie
        // below the mean, so −0.7 is kept. Then 0.3 (marked low) and 0.8 lie above it, so the high
        // 0.8 is kept.
        val turns = Tides.mainTurns(listOf(
            Extreme(1, 1.0, true), Extreme(2, 1.2, true), Extreme(3, -0.5, false), Extreme(4, -0.1, true),
            Extreme(5, -0.7, false), Extreme(6, 0.3, false), Extreme(7, 0.8, true),
        ), 0.0)
        assertEquals(listOf(Extreme(2, 1.2, true), Extreme(5, -0.7, false), Extreme(7, 0.8, true)), turns)
    }

    @Test
    fun tideAtPassesThroughTheSamplesAndFollowsACurveBetween() {
        // The samples are squares of 0..4, and the position is divided by the step 2. Position 4
        // is sample 2, and 8 is the last sample. Position 3 falls halfway between, giving 2.25
        // where a straight line would give 2.5.
        val squares = doubleArrayOf(0.0, 1.0, 4.0, 9.0, 16.0)
        assertEquals(4.0, Tides.tideAt(squares, 4.0, 2.0), 1e-12)
        assertEquals(1.5 * 1.5, Tides.tideAt(squares, 3.0, 2.0), 1e-12)
        assertEquals(16.0, Tides.tideAt(squares, 8.0, 2.0), 1e-12)
        // With a 10-minute step, 00:15 is 1.5 steps in, giving 2.25.
        val w = Tides.Window(ms("2024-01-01T00:00:00Z"), 600_000L, squares)
        assertEquals(1.5 * 1.5, w.at(ms("2024-01-01T00:15:00Z")), 1e-12)
    }

    @Test
    fun modelsGiveArgumentsAtTheirSpeedAndNodeFactorsFromTheirMembers() {
        val a = Astro(ms("2024-01-01T00:00:00Z"))
        val b = Astro(ms("2024-01-01T01:00:00Z"))
        for (name in listOf("Sa", "Mm", "MSf", "Q1", "K1", "N2", "S2", "L2", "M3", "2MK3", "M4", "2MS6")) {
            val m = models.get(name)!!
            // One hour's change in a constituent's value equals its speed in degrees per hour,
            // once the difference is wrapped into −180..180.
            assertEquals(name, 0.0, ((m.value(b) - m.value(a) - m.speed) % 360 + 540) % 360 - 180, 1e-3)
        }
        val m2 = models.get("M2")!!.correction(a)
        // N2 takes M2's correction, S2 has none (f 1, u 0), and M4 squares M2's f and doubles its
        // u.
        assertEquals(m2, models.get("N2")!!.correction(a))
        assertEquals(Corr(1.0, 0.0), models.get("S2")!!.correction(a))
        val m4 = models.get("M4")!!.correction(a)
        assertEquals(m2.f * m2.f, m4.f, 1e-12)
        assertEquals(2 * m2.u, m4.u, 1e-12)
        // Lookups ignore case.
        assertEquals(models.get("MU2"), models.get("mu2"))
    }

    @Test
    fun unknownMembersAndFundamentalsAreRefused() {
        // Builds a model file with a single constituent X2, with its fundamental flag and members
        // set by the caller.
        fun one(fundamental: Boolean, members: String) = TideModels("""{"constituents": [{"name": "X2", "speed": 1,
            "coefficients": [2, 0, 0, 0, 0, 0, 0], "fundamental": $fundamental, "aliases": [], "members": $members}]}""")
        // A member name the file does not define fails while parsing.
        assertThrows(NoSuchElementException::class.java) { one(false, """[["Y2", 1]]""") }
        // A fundamental the models cannot correct throws when its correction is asked for.
        assertThrows(IllegalStateException::class.java) { one(true, "[]").get("X2")!!.correction(Astro(0)) }
    }

    @Test
    fun aDoubleTideKeepsTwoHighsInARowThatAPlainTideMerges() {
        // M2 with a large M4 half a turn out: a high, a shallow dip and a lower high, 2.6 h apart.
        // Under the name M4X the same wave no longer counts as a double tide.
        val models = TideModels("""{"constituents": [
            {"name": "M2", "speed": 28.9841042, "coefficients": [2, 0, 0, 0, 0, 0, 0], "fundamental": true, "aliases": [], "members": []},
            {"name": "M4", "speed": 57.9682084, "coefficients": null, "fundamental": false, "aliases": ["M4X"], "members": [["M2", 2]]}]}""")
        val start = ms("2024-01-01T00:00:00Z")
        // Predicts one day from M2 plus a second wave of amplitude 0.32 at phase 186° under the
        // given name, and counts highs that follow a high.
        fun highsInARow(m4: String) = TidePredictor(models, listOf(Harmonic("M2", 1.0, 0.0), Harmonic(m4, 0.32, 186.0)),
            start, start + 86_400_000L).extremes().zipWithNext().count { (a, b) -> a.high && b.high }
        assertTrue(highsInARow("M4") > 0)
        assertEquals(0, highsInARow("M4X"))
    }
}
