/*
 * Checks how InfoPanel formats hours as a HH:MM clock time wrapped into one day, and offsets as
 * GMT labels.
 */
package watch.lunatic.render

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class InfoPanelTest {
    @Test
    fun hoursPrintAsClockTimesWrappedIntoOneDay() {
        // −1.5 wraps to 22.5, which prints 22:30. Values 1e-10 h or less below 13:15 or 24:00
        // still print that minute, but 1e-5 h short of 24 prints 23:59.
        assertEquals("22:30", InfoPanel.hm(-1.5))
        assertEquals("13:15", InfoPanel.hm(13.25 - 1e-10))
        assertEquals("00:00", InfoPanel.hm(24.0 - 1e-12))
        assertEquals("23:59", InfoPanel.hm(24.0 - 1e-5))
    }

    @Test
    fun offsetsPrintWholeHoursShortAndKeepMinutesWestOfGreenwich() {
        // Whole hours drop the minutes and the sign is dropped at zero; half-hour offsets keep
        // ":30" on both sides of Greenwich.
        assertEquals("GMT", InfoPanel.offsetLabel(ZoneOffset.UTC))
        assertEquals("GMT+1", InfoPanel.offsetLabel(ZoneOffset.ofHours(1)))
        assertEquals("GMT+5:30", InfoPanel.offsetLabel(ZoneOffset.ofHoursMinutes(5, 30)))
        assertEquals("GMT-9:30", InfoPanel.offsetLabel(ZoneOffset.ofHoursMinutes(-9, -30)))
    }
}
