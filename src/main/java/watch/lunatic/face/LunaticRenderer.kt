package watch.lunatic.face

import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import androidx.wear.watchface.CanvasType
import androidx.wear.watchface.DrawMode
import androidx.wear.watchface.Renderer
import androidx.wear.watchface.WatchState
import androidx.wear.watchface.style.CurrentUserStyleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import watch.lunatic.LunaticState
import watch.lunatic.render.InfoPanel
import watch.lunatic.render.LunaticPainter
import java.time.ZonedDateTime

/**
 * Watch face renderer: draws the LunaticState frame with LunaticPainter and,
 * on interactive deck pages, an InfoPanel on top. The deck resets to page 0
 * when the watch goes ambient or the face is hidden.
 */
class LunaticRenderer(
    surfaceHolder: SurfaceHolder,
    watchState: WatchState,
    styles: CurrentUserStyleRepository,
    private val state: LunaticState,
) : Renderer.CanvasRenderer2<LunaticRenderer.Assets>(
    surfaceHolder, styles, watchState,
    // Redraw once a minute.
    CanvasType.HARDWARE, 60_000L, clearWhenSurfaceDestroyed = false,
) {
    class Assets : Renderer.SharedAssets { override fun onDestroy() {} }

    private val painter = LunaticPainter()
    private val panel = InfoPanel()
    /**
     * Main.immediate keeps the page resets on the main thread, where render and nextPage also
     * change page.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val onPrefs = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> invalidate() }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Starting at 0 makes the first frame always refresh the fix.
     */
    private var lastFixCheck = 0L

    // Current page of the deck; 0 is the plain face. Taps advance it, going
    // ambient or hiding the face resets it to 0.
    var page = 0
        private set

    init {
        state.prefs.registerOnSharedPreferenceChangeListener(onPrefs)
        // Tide updates may arrive off the main thread; redraw on main.
        state.onTide = { main.post { invalidate() } }
        // Going ambient resets the deck to the face.
        scope.launch { watchState.isAmbient.collect { if (it == true) page = 0 } }
        // Hiding the face also resets the deck.
        scope.launch { watchState.isVisible.collect { if (it == false) page = 0 } }
    }

    /** Advance the deck (called from the service's tap listener). */
    fun nextPage() { page = (page + 1) % InfoPanel.PAGES; invalidate() }

    override suspend fun createSharedAssets() = Assets()

    override fun render(canvas: Canvas, bounds: Rect, zonedDateTime: ZonedDateTime,
                        sharedAssets: Assets) {
        // Refresh the location fix at most every 15 minutes.
        val now = System.currentTimeMillis()
        // Wall-clock gap of 900,000 ms.
        if (now - lastFixCheck > 15 * 60_000L) { lastFixCheck = now; state.refreshFix() }

        // Drawing decisions below go by frame.ambient, which state.frame derives from this flag.
        val ambient = renderParameters.drawMode == DrawMode.AMBIENT

        if (Log.isLoggable(LunaticState.TAG, Log.DEBUG))
            Log.d(LunaticState.TAG, "frame $zonedDateTime ambient=$ambient page=$page")
        // page selects the layers: 0 draws the full frame, 1 adds the panel, 2 adds the panel over
        // a frame without hand and moon.
        val frame = state.frame(zonedDateTime, ambient)
        // Page 2 draws a pared-down face under the panel.
        painter.draw(canvas, bounds.width(), bounds.height(),
            if (page == InfoPanel.MOON && !frame.ambient) frame.copy(hand = false, moon = false) else frame)

        // The info panel on pages 1 and 2, interactive only.
        if (page != 0 && !frame.ambient)
            // Drawn after the painter so the panel sits on top of the face.
            panel.draw(canvas, bounds.width(), bounds.height(),
                state.info(frame, zonedDateTime.zone), page)
    }

    override fun renderHighlightLayer(canvas: Canvas, bounds: Rect,
                                      zonedDateTime: ZonedDateTime, sharedAssets: Assets) {
        // No complications to highlight.
    }

    override fun onDestroy() {
        // Cancel the collectors and drop the tide callback first, so neither asks for a redraw
        // once the renderer is torn down.
        scope.cancel()
        state.onTide = null
        state.prefs.unregisterOnSharedPreferenceChangeListener(onPrefs)
        super.onDestroy()
    }
}
