/*
 * Drives MainActivity through Robolectric's activity lifecycle and checks its location permission
 * request, how a fix is stored, paging the dial by taps, and when the dial redraws. The dial is
 * the first child of the content view. drawn() renders it into a bitmap, so pages are compared
 * pixel by pixel with sameAs. Debug preferences pin the date, time and place so that drawings
 * repeat exactly. waitFor polls the main looper while the tide worker runs off it.
 */
package watch.lunatic.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import watch.lunatic.LunaticState
import watch.lunatic.deviceAt
import watch.lunatic.drawn
import watch.lunatic.getDouble
import watch.lunatic.idle
import watch.lunatic.putDouble
import watch.lunatic.tap
import watch.lunatic.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(LunaticState.PREFS, 0)

    private fun dialOf(activity: MainActivity): View =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Test
    fun opensOnTheDialAndAsksForCoarseLocation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(dialOf(activity) is DialView)
        // Without the permission, setup() ends with a request for coarse location and nothing
        // else.
        assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun withThePermissionItRefreshesAFixOlderThanTenMinutes() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // The stored fix is 20 minutes old, past the ten-minute limit, so a new reading is due.
        prefs.edit().putLong("fix_at", System.currentTimeMillis() - 20 * 60_000L).apply()
        deviceAt(app, 48.85, 2.35)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The permission is already granted, so nothing is requested; the device location is read
        // during setup instead.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(48.85, prefs.getDouble("fix_lat")!!, 0.0)
    }

    @Test
    fun aGrantedAnswerStoresTheFixAndACancelledOneAsksNothing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        deviceAt(app, 48.85, 2.35)
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // Empty arrays are what a cancelled request delivers, so nothing is stored even though the
        // app holds the permission.
        activity.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertFalse(prefs.contains("fix_lat"))
        // A granted answer stores the device location, so a fresh LunaticState reports the source
        // "device" even for UTC.
        activity.onRequestPermissionsResult(1, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        assertEquals(LunaticState.Place(48.85, 2.35, "device"), LunaticState(app).place("UTC"))
    }

    @Test
    fun tapsPageTheDeckAndPauseResetsIt() {
        // The debug date, time and both coordinates pin the frame, so every drawing of a page is
        // identical.
        prefs.edit().putString("dbg_date", "2024-06-21").putFloat("dbg_time", 22.5f)
            .putDouble("dbg_lat", LunaticState.DEFAULT_LAT).putDouble("dbg_lng", LunaticState.DEFAULT_LNG).apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dial = dialOf(controller.get())
        val page0 = drawn(dial)
        tap(dial)
        val page1 = drawn(dial)
        // The flag is cleared after page 1 is drawn, so only the tide's landing can set it again.
        shadowOf(dial).clearWasInvalidated()
        waitFor { shadowOf(dial).wasInvalidated() } // the tide has landed
        tap(dial)
        val page2 = drawn(dial)
        assertFalse(page1.sameAs(page0))
        assertFalse(page2.sameAs(page1))
        assertFalse(page2.sameAs(page0))
        // Page 2 says where the place came from: a device fix at the debug pair's point differs.
        prefs.edit().remove("dbg_lat").putDouble("fix_lat", LunaticState.DEFAULT_LAT)
            .putDouble("fix_lng", LunaticState.DEFAULT_LNG).apply()
        // Same coordinates, but the source changes from debug to device, and page 2 draws
        // differently.
        assertFalse(drawn(dial).sameAs(page2))
        tap(dial)
        // A third tap from page 2 wraps to page 0, so the deck has three pages.
        assertTrue(drawn(dial).sameAs(page0))
        // Moves to page 1; pausing must bring the dial back to page 0.
        tap(dial)
        controller.pause()
        assertTrue(drawn(dial).sameAs(page0))
    }

    @Test
    fun theDialRedrawsWhenTheTideLandsAndEachMinuteUntilPaused() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dial = dialOf(controller.get())
        tap(dial)
        // The drawing of page 1 is what starts the tide request.
        drawn(dial) // page 1 asks for the tide
        shadowOf(dial).clearWasInvalidated()
        waitFor { shadowOf(dial).wasInvalidated() }
        shadowOf(dial).clearWasInvalidated()
        // Advancing the looper's clock by one minute runs the minute tick, which invalidates the
        // dial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(shadowOf(dial).wasInvalidated())
        // Once paused, neither the clock nor a tide that lands redraws the dial.
        controller.pause()
        // A new debug date makes a new tide key, so a fetch starts and lands after the pause.
        prefs.edit().putString("dbg_date", "2024-06-21").apply()
        tap(dial)
        drawn(dial)
        shadowOf(dial).clearWasInvalidated()
        // 40 × 50 ms gives the worker 2 s of real time, idling each step so anything it posts is
        // run. Two minutes of looper time then cover the ticks.
        repeat(40) { Thread.sleep(50); idle() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertFalse(shadowOf(dial).wasInvalidated())
    }
}
