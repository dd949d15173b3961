/*
 * Checks DialMath's conversions from clock hours to dial rotations and angles, the night and day
 * sky fades, zone hours and colour blending. The fades use one fixed SolarDay with noon at 12 and
 * its later fields in pairs set symmetrically around it.
 */
package watch.lunatic.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class DialMathTest {
    private val day = SolarDay(12.0, 6.0, 18.0, 5.5, 18.5, 5.0, 19.0, 4.0, 20.0, Instant.EPOCH, emptyMap())

    @Test
    fun timesTurnAroundSolarNoonAndWrapAtTwelveHours() {
        // 15° per hour from noon: (1 − 12.5) × 15 = −172.5 and (24 − 12.5) × 15 = 172.5. With noon
        // at 12, both −180 and 180 occur.
        assertEquals(0.0, DialMath.timeToRotation(12.5, 12.5), 1e-12)
        assertEquals(-172.5, DialMath.timeToRotation(1.0, 12.5), 1e-12)
        assertEquals(172.5, DialMath.timeToRotation(24.0, 12.5), 1e-12)
        assertEquals(180.0, DialMath.timeToRotation(24.0, 12.0), 1e-12)
        assertEquals(-180.0, DialMath.timeToRotation(0.0, 12.0), 1e-12)
        // The angle is the rotation less 90°, so noon is −90 and 18:00 is 0.
        assertEquals(-90.0, DialMath.timeToAngle(12.0, 12.0), 1e-12)
        assertEquals(0.0, DialMath.timeToAngle(18.0, 12.0), 1e-12)
        // Hours are moved by 24 to lie within 12 h of noon: 1 with noon at 14 becomes 25, and 23
        // with noon at 2 becomes −1.
        assertEquals(25.0, DialMath.aroundNoon(1.0, 14.0), 1e-12)
        assertEquals(-1.0, DialMath.aroundNoon(23.0, 2.0), 1e-12)
        // 12:45 UTC is 13:45 in London summer time (UTC+1), which is 13.75 hours.
        assertEquals(13.75, DialMath.hoursInZone(Instant.parse("2024-06-21T12:45:00Z").toEpochMilli(),
            java.time.ZoneId.of("Europe/London")), 1e-12)
    }

    @Test
    fun skiesFadeThroughTwilightAndDaylight() {
        assertEquals(1.0, DialMath.nightAlpha(3.0, day), 0.0)
        assertEquals(0.5, DialMath.nightAlpha(5.0, day), 1e-12)
        assertEquals(0.0, DialMath.nightAlpha(12.0, day), 0.0)
        assertEquals(0.5, DialMath.nightAlpha(19.0, day), 1e-12)
        assertEquals(0.0, DialMath.daySkyStrength(6.0, day), 0.0)
        assertEquals(0.5, DialMath.daySkyStrength(7.5, day), 1e-12)
        assertEquals(1.0, DialMath.daySkyStrength(12.0, day), 0.0)
        assertEquals(0.5, DialMath.daySkyStrength(16.5, day), 1e-12)
        // Halfway between 0 and 255 is 127.5, which lands on 0x80 in each channel, with full
        // alpha.
        assertEquals(0xFF808080.toInt(), DialMath.lerpRgb(intArrayOf(0, 0, 0), intArrayOf(255, 255, 255), 0.5))
    }
}
