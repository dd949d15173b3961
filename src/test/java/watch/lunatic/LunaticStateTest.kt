/*
 * Checks LunaticState against the Robolectric application and its shared preferences. The tests
 * cover where place() takes its coordinates from, how debug preferences override the date, time
 * and ambient flag in frame(), and how tide() answers from a background worker that reports
 * through onTide. They also cover when refreshFix stores the device's location. Each new
 * LunaticState reads the same preferences file, so values written between calls change what the
 * next call returns. deviceAt and waitFor come from the shared test helpers.
 */
package watch.lunatic

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import watch.lunatic.LunaticState.Place
import watch.lunatic.core.TzLocations

@RunWith(RobolectricTestRunner::class)
class LunaticStateTest {
    /**
     * Getters rather than stored values, so every access reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(LunaticState.PREFS, 0)

    @Test
    fun placeGoesDebugThenDeviceThenZoneThenRegionThenDefault() {
        val state = LunaticState(app)
        // Only dbg_lat is set, with no dbg_lng, so the debug pair is incomplete and the device fix
        // wins.
        prefs.edit().putDouble("dbg_lat", 1.0).putDouble("fix_lat", 2.0).putDouble("fix_lng", 3.0).apply()
        assertEquals(Place(2.0, 3.0, "device"), state.place("Europe/London"))
        // Adding dbg_lng completes the debug pair, which then outranks the device fix.
        prefs.edit().putDouble("dbg_lng", 4.0).apply()
        assertEquals(Place(1.0, 4.0, "debug"), state.place("Europe/London"))
        // clear() removes both the debug pair and the fix, so the next answers come from the zone
        // tables or the default.
        prefs.edit().clear().apply()
        // zone1970.tab: London at 51°30'30"N 0°07'31"W; Oslo has no line of its own there.
        val london = state.place("Europe/London")
        assertEquals("zone", london.source)
        // 51°30'30" is 51 + 30/60 + 30/3600 ≈ 51.508, and 0°07'31"W is −(7/60 + 31/3600) ≈ −0.125.
        assertEquals(51.508, london.lat, 0.001)
        assertEquals(-0.125, london.lng, 0.001)
        // Oslo falls through to the region guess, which is marked with the source "region".
        assertEquals("region", state.place("Europe/Oslo").source)
        // UTC matches neither a zone line nor a region, so the fixed default is used.
        assertEquals(Place(LunaticState.DEFAULT_LAT, LunaticState.DEFAULT_LNG, "default"), state.place("UTC"))
    }

    @Test
    fun theZoneTableNeedsItsRegionTable() {
        // Table text without the TZ_REGION_LOCATIONS marker is refused. With the marker but
        // nothing after it, a zone that has no line of its own gets null.
        assertThrows(IllegalArgumentException::class.java) { TzLocations("'Europe/London': [51.5, -0.1]") }
        assertNull(TzLocations("'Europe/London': [51.5, -0.1] TZ_REGION_LOCATIONS").guess("Europe/Oslo"))
    }

    @Test
    fun debugDateTimeAndAmbientReachTheFrame() {
        // The date is an ISO string and the time is a float count of hours, so 6.5 is 06:30.
        prefs.edit().putString("dbg_date", "2024-01-25").putFloat("dbg_time", 6.5f).putBoolean("dbg_ambient", true).apply()
        // The real instant, 2026-12-16 19:00, is overridden by the debug values, as the date and
        // hours assertions show.
        val f = LunaticState(app).frame(ZonedDateTime.of(2026, 12, 16, 19, 0, 0, 0, ZoneId.of("Europe/London")), false)
        assertEquals(LocalDate.of(2024, 1, 25), f.date)
        assertEquals(6.5, f.hours, 0.0)
        assertTrue(f.ambient)
        // Full moon 2024-01-25 17:54 UTC: at 12:00 the moon is 6 h short of full.
        assertEquals(0.5 - 6.0 / (29.53 * 24), f.moonPhase, 0.004)
    }

    @Test
    fun theTideLandsFromTheWorkerAndASupersededKeyIsDropped() {
        val state = LunaticState(app)
        // Atomic because onTide runs on the worker thread while the test reads the count from its
        // own thread.
        val landed = AtomicInteger()
        // The first landing holds the worker until both later keys are asked for.
        val gate = CountDownLatch(1)
        // Each landing calls this once. The first call blocks on the gate, so nothing else can
        // land until countDown.
        state.onTide = { landed.incrementAndGet(); gate.await() }
        val home = state.place("UTC")
        val day = LocalDate.of(2026, 12, 16)
        val zone = ZoneId.of("Europe/London")
        // The first request for a key returns null and starts the worker. The result appears only
        // on later calls.
        assertNull(state.tide(home, day, zone))
        waitFor { landed.get() == 1 }
        // The same key now returns the landed result without a new landing.
        val tide = state.tide(home, day, zone)!!
        assertEquals("Bournemouth", tide.gauge!!.name)
        assertEquals(listOf(true, false, true, false), tide.today!!.turns.map { it.high })
        assertEquals(day.plusDays(1), tide.tomorrow!!.day)
        // 48 × 6 + 1 = 289 heights: a sampled span holds one more value than its steps, because
        // both ends are included.
        assertEquals(48 * 6 + 1, tide.window!!.heights.size)
        // A different place is a new key. It is asked while the worker is held, so it returns
        // null.
        assertNull(state.tide(Place(37.8063, -122.4659, "debug"), day, zone))
        // Home on the next day is asked after the San Francisco key, so it replaces it as the
        // pending request.
        assertNull(state.tide(home, day.plusDays(1), zone))
        gate.countDown()
        // Waits for at least two landings, then checks there were exactly two, which shows the
        // replaced San Francisco key never landed.
        waitFor { landed.get() >= 2 }
        assertEquals(day.plusDays(1), state.tide(home, day.plusDays(1), zone)!!.today!!.day)
        assertEquals(2, landed.get())
    }

    @Test
    fun aFixIsTakenWithThePermissionWhenStaleAndOnlyIfStrictlyNewer() {
        val state = LunaticState(app)
        val now = System.currentTimeMillis()
        // The device reports latitude 10 at the present time.
        deviceAt(app, 10.0, 1.0, now)
        // Without the permission nothing is stored, even with an age limit of 0 that makes any
        // stored fix stale.
        state.refreshFix(0L)
        assertFalse(prefs.contains("fix_lat"))
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        state.refreshFix(0L)
        assertEquals(10.0, prefs.getDouble("fix_lat")!!, 0.0)
        deviceAt(app, 20.0, 1.0, now + 1)
        // The stored fix is younger than 60 000 ms, so no reading is taken even though the device
        // has moved.
        state.refreshFix(60_000L)
        assertEquals(10.0, prefs.getDouble("fix_lat")!!, 0.0)
        deviceAt(app, 30.0, 1.0, now + 1)
        state.refreshFix(0L)
        deviceAt(app, 40.0, 1.0, now + 1)
        // The device's time equals the stored fix's time (now + 1), which is not strictly newer,
        // so latitude 30 stays.
        state.refreshFix(0L)
        assertEquals(30.0, prefs.getDouble("fix_lat")!!, 0.0)
    }
}
