/*
 * Builds the watch face from LunaticWatchFaceService onto a BitmapSurface, with ambient and
 * visibility flows the test sets as the host would, then checks the draw mode, paging by taps,
 * what resets the page, and what triggers a redraw. frame() invalidates the renderer, runs the
 * main looper and copies the bitmap. surface.frames counts posted frames, which is how redraws are
 * measured.
 */
package watch.lunatic.face

import androidx.wear.watchface.ComplicationSlotsManager
import androidx.wear.watchface.DrawMode
import androidx.wear.watchface.TapEvent
import androidx.wear.watchface.TapType
import androidx.wear.watchface.WatchFace
import androidx.wear.watchface.WatchFaceType
import androidx.wear.watchface.WatchState
import androidx.wear.watchface.style.CurrentUserStyleRepository
import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import watch.lunatic.BitmapSurface
import watch.lunatic.LunaticState
import watch.lunatic.idle
import watch.lunatic.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LunaticWatchFaceServiceTest {
    private val surface = BitmapSurface(200)
    /**
     * The nullable Boolean flows are what WatchState takes; setting value acts as the host
     * changing state.
     */
    private val ambient = MutableStateFlow<Boolean?>(false)
    private val visible = MutableStateFlow<Boolean?>(true)
    private lateinit var service: LunaticWatchFaceService
    private lateinit var face: WatchFace
    private lateinit var renderer: LunaticRenderer

    @Before
    fun create() {
        service = Robolectric.setupService(LunaticWatchFaceService::class.java)
        face = runBlocking {
            service.createWatchFace(surface, WatchState(ambient, visible), ComplicationSlotsManager(),
                CurrentUserStyleRepository())
        }
        // Cast so the test can read page and renderParameters.
        renderer = face.renderer as LunaticRenderer
    }

    private fun frame(): Bitmap {
        renderer.invalidate()
        idle()
        // Copied because every frame draws into the same surface bitmap.
        return surface.bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }

    /**
     * Taps the centre of the 200 px surface.
     */
    private fun tap(type: Int) = face.tapListener!!.onTapEvent(type, TapEvent(100, 100), null)

    @Test
    fun createsADigitalFaceThatDrawsTheDialAwakeAndAmbient() {
        assertEquals(WatchFaceType.DIGITAL, face.watchFaceType)
        val awake = frame()
        assertEquals(DrawMode.INTERACTIVE, renderer.renderParameters.drawMode)
        ambient.value = true
        val dim = frame()
        assertEquals(DrawMode.AMBIENT, renderer.renderParameters.drawMode)
        assertFalse(dim.sameAs(awake))
        // The ambient dial has no night sky: black where the awake dial at night is not.
        service.getSharedPreferences(LunaticState.PREFS, 0).edit().putFloat("dbg_time", 0f).apply()
        ambient.value = false
        val night = frame()
        ambient.value = true
        assertEquals(0xFF000000.toInt(), frame().getPixel(100, 30))
        assertFalse(night.getPixel(100, 30) == 0xFF000000.toInt())
    }

    @Test
    fun upTapsPageTheDeckAndAmbientOrHiddenResetsIt() {
        val page0 = frame()
        // A DOWN tap does not change the page; only UP taps do.
        tap(TapType.DOWN)
        assertEquals(0, renderer.page)
        tap(TapType.UP)
        assertEquals(1, renderer.page)
        assertFalse(frame().sameAs(page0))
        tap(TapType.UP)
        // Two more UP taps from page 1 wrap back to 0, so there are three pages.
        tap(TapType.UP)
        assertEquals(0, renderer.page)
        // Moves to page 1 first, so the reset that ambient causes is visible.
        tap(TapType.UP)
        ambient.value = true
        idle()
        assertEquals(0, renderer.page)
        ambient.value = false
        tap(TapType.UP)
        visible.value = false
        idle()
        assertEquals(0, renderer.page)
    }

    @Test
    fun redrawsWhenTheTideLandsAndOnAPrefsChangeUntilDestroyed() {
        // The baseline plus two frames: page 1, then the redraw when the tide lands.
        val drawn = surface.frames + 2 // page 1, which asks for the tide, then the tide
        tap(TapType.UP)
        waitFor { surface.frames == drawn }
        val prefs = service.getSharedPreferences(LunaticState.PREFS, 0)
        // A preference change alone brings exactly one more frame.
        prefs.edit().putBoolean("dbg_ambient", true).apply()
        idle()
        assertEquals(drawn + 1, surface.frames)
        // After onDestroy a preference change adds no frame.
        renderer.onDestroy()
        prefs.edit().putBoolean("dbg_ambient", false).apply()
        idle()
        assertEquals(drawn + 1, surface.frames)
    }
}
