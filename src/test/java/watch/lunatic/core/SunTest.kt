/*
 * Checks Sun.day for London against published times and for Tromsø through midnight sun and polar
 * night. The hour fields are local clock hours in the given zone. The instants map names the day's
 * boundaries, with null where a boundary does not occur.
 */
package watch.lunatic.core

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SunTest {
    private val london = ZoneId.of("Europe/London")
    private val oslo = ZoneId.of("Europe/Oslo")

    /**
     * Allows two minutes, expressed in hours.
     */
    private fun assertAt(expected: String, hours: Double) =
        assertEquals(LocalTime.parse(expected).toSecondOfDay() / 3600.0, hours, 2 / 60.0)

    @Test
    fun londonAtMidsummerRisesAndSetsAsPublished() {
        // Published for London, 21 June 2024: sunrise 04:43, solar noon 13:02, sunset 21:21 BST.
        val day = Sun.day(51.5074, -0.1278, LocalDate.of(2024, 6, 21), london)
        assertAt("04:43", day.sunrise)
        assertAt("13:02", day.solarNoon)
        assertAt("21:21", day.sunset)
        // Converting the sunset instant back into London hours gives the sunset field.
        assertEquals(day.sunset, DialMath.hoursInZone(day.instants["sunset"]!!.toEpochMilli(), london), 1e-6)
        // Noon altitude is 90° less the latitude plus the declination, 23.44°.
        assertEquals(90 - 51.5074 + 23.44, Sun.altitudeAt(day.noonAt.toEpochMilli(), 51.5074, -0.1278), 0.1)
    }

    @Test
    fun polarDayAndNightPlaceTheirMissingBoundariesWithNullInstants() {
        // Tromsø: midnight sun at midsummer, polar night at midwinter with civil twilight at noon.
        val summer = Sun.day(69.65, 18.96, LocalDate.of(2024, 6, 21), oslo)
        // With no sunrise, sunrise and sunset are placed 12 h before and after solar noon.
        assertEquals(summer.solarNoon - 12, summer.sunrise, 1e-9)
        assertEquals(summer.solarNoon + 12, summer.sunset, 1e-9)
        assertNull(summer.instants["sunrise"])
        assertNull(summer.instants["astronomical_twilight_end"])
        val winter = Sun.day(69.65, 18.96, LocalDate.of(2024, 12, 21), oslo)
        // When the sun never rises, sunrise and sunset both sit at solar noon.
        assertEquals(winter.solarNoon, winter.sunrise, 1e-9)
        assertEquals(winter.solarNoon, winter.sunset, 1e-9)
        assertNull(winter.instants["sunset"])
        assertNotNull(winter.instants["civil_twilight_begin"])
        assertEquals(8, winter.instants.size)
    }
}
