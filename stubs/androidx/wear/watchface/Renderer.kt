// Stand-in for the Wear OS watch-face library's Renderer (androidx.wear.watchface): the host's
// frame plumbing and no more. invalidate() draws one frame on the main looper into the surface's
// locked canvas, in the draw mode that watchState.isAmbient gives, and while interactive schedules
// the next one interactiveDrawModeUpdateDelayMillis later; onDestroy() stops that.
package androidx.wear.watchface

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import androidx.wear.watchface.style.CurrentUserStyleRepository
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking

enum class DrawMode { INTERACTIVE, AMBIENT }

object CanvasType {
    const val HARDWARE = 1
}

class RenderParameters(val drawMode: DrawMode)

abstract class Renderer(
    private val surfaceHolder: SurfaceHolder,
    private val watchState: WatchState,
    private val interactiveDrawModeUpdateDelayMillis: Long,
) {
    interface SharedAssets {
        fun onDestroy()
    }

    var renderParameters = RenderParameters(DrawMode.INTERACTIVE)
        private set

    private val main = Handler(Looper.getMainLooper())
    private val frame = Runnable { drawFrame() }

    /** Asks for a frame: one is drawn on the main looper, however often this is called before. */
    fun invalidate() {
        main.removeCallbacks(frame)
        main.post(frame)
    }

    private fun drawFrame() {
        val ambient = watchState.isAmbient.value == true
        renderParameters = RenderParameters(if (ambient) DrawMode.AMBIENT else DrawMode.INTERACTIVE)
        val canvas = surfaceHolder.lockCanvas() ?: return
        try {
            renderFrame(canvas, surfaceHolder.surfaceFrame, ZonedDateTime.now())
        } finally {
            surfaceHolder.unlockCanvasAndPost(canvas)
        }
        if (!ambient) main.postDelayed(frame, interactiveDrawModeUpdateDelayMillis)
    }

    internal abstract fun renderFrame(canvas: Canvas, bounds: Rect, zonedDateTime: ZonedDateTime)

    open fun onDestroy() {
        main.removeCallbacks(frame)
    }

    abstract class CanvasRenderer2<SharedAssetsT : SharedAssets>(
        surfaceHolder: SurfaceHolder,
        currentUserStyleRepository: CurrentUserStyleRepository,
        watchState: WatchState,
        canvasType: Int,
        interactiveDrawModeUpdateDelayMillis: Long,
        clearWhenSurfaceDestroyed: Boolean,
    ) : Renderer(surfaceHolder, watchState, interactiveDrawModeUpdateDelayMillis) {
        private var sharedAssets: SharedAssetsT? = null

        abstract suspend fun createSharedAssets(): SharedAssetsT

        abstract fun render(canvas: Canvas, bounds: Rect, zonedDateTime: ZonedDateTime, sharedAssets: SharedAssetsT)

        abstract fun renderHighlightLayer(canvas: Canvas, bounds: Rect, zonedDateTime: ZonedDateTime, sharedAssets: SharedAssetsT)

        // The shared assets are created once, on the first frame.
        final override fun renderFrame(canvas: Canvas, bounds: Rect, zonedDateTime: ZonedDateTime) {
            val assets = sharedAssets ?: runBlocking { createSharedAssets() }.also { sharedAssets = it }
            render(canvas, bounds, zonedDateTime, assets)
        }

        override fun onDestroy() {
            sharedAssets?.onDestroy()
            super.onDestroy()
        }
    }
}
