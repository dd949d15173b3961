/*
 * Checks Moon.phase as a fraction of the cycle (0 at new, 0.5 at full) against published instants,
 * illumination at the quarter and full phases, and where phaseName's bands begin and end.
 */
package watch.lunatic.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class MoonTest {
    private fun phaseAt(utc: String) = Moon.phase(Instant.parse(utc).toEpochMilli())

    @Test
    fun newAndFullMoonsFallWherePublished() {
        // New moon 2024-01-11 11:57 UTC, full moon 2024-01-25 17:54 UTC.
        val new = phaseAt("2024-01-11T11:57:00Z")
        // A new moon can come out just under 1 or just over 0, so the distance to the nearer end
        // is checked.
        assertEquals(0.0, minOf(new, 1 - new), 0.005)
        assertEquals(0.5, phaseAt("2024-01-25T17:54:00Z"), 0.005)
        assertEquals("full moon", Moon.phaseName(phaseAt("2024-01-25T17:54:00Z")))
        // At the quarter phase 0.25, half of the disc is lit.
        assertEquals(0.5, Moon.illumination(0.25), 1e-12)
        assertEquals(1.0, Moon.illumination(0.5), 1e-12)
    }

    @Test
    fun namesChangeAtTheirBandEdges() {
        // New moon covers below 0.03 and above 0.97, and also −0.1, outside 0..1. Each pair sits
        // on either side of a band edge.
        val names = mapOf(
            -0.1 to "new moon", 0.029 to "new moon", 0.03 to "waxing crescent",
            0.22 to "first quarter", 0.28 to "waxing gibbous", 0.47 to "full moon",
            0.53 to "waning gibbous", 0.72 to "last quarter", 0.78 to "waning crescent",
            0.97 to "waning crescent", 0.971 to "new moon",
        )
        for ((phase, name) in names) assertEquals("$phase", name, Moon.phaseName(phase))
    }
}
