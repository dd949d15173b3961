/*
 * Builds the watch face around one LunaticState shared with a LunaticRenderer, and routes taps to
 * that renderer. The state gets its first fix before the renderer exists, and the tap listener
 * calls the same renderer, so a tap changes the page drawn next.
 */
package watch.lunatic.face

import android.util.Log
import android.view.SurfaceHolder
import androidx.wear.watchface.ComplicationSlot
import androidx.wear.watchface.ComplicationSlotsManager
import androidx.wear.watchface.TapEvent
import androidx.wear.watchface.TapType
import androidx.wear.watchface.WatchFace
import androidx.wear.watchface.WatchFaceService
import androidx.wear.watchface.WatchFaceType
import androidx.wear.watchface.WatchState
import androidx.wear.watchface.style.CurrentUserStyleRepository
import watch.lunatic.LunaticState

/**
 * The system-facing watch face. One Renderer, no complication slots.
 *
 * A tap anywhere advances the info deck.
 */
class LunaticWatchFaceService : WatchFaceService() {

    override suspend fun createWatchFace(
        surfaceHolder: SurfaceHolder,
        watchState: WatchState,
        complicationSlotsManager: ComplicationSlotsManager,
        currentUserStyleRepository: CurrentUserStyleRepository,
    ): WatchFace {
        val state = LunaticState(this)
        // Afterwards, render repeats this call whenever more than 15 minutes have passed.
        state.refreshFix()
        val renderer = LunaticRenderer(surfaceHolder, watchState, currentUserStyleRepository, state)
        // No complication slots are registered, so the listener ignores complicationSlot.
        return WatchFace(WatchFaceType.DIGITAL, renderer).setTapListener(object : WatchFace.TapListener {
            override fun onTapEvent(tapType: Int, tapEvent: TapEvent,
                                    complicationSlot: ComplicationSlot?) {
                // The guard skips building the message unless debug logging is enabled for the
                // tag.
                if (Log.isLoggable(LunaticState.TAG, Log.DEBUG))
                    Log.d(LunaticState.TAG, "tap type=$tapType at ${tapEvent.xPos},${tapEvent.yPos}")
                // Only completed taps advance the deck.
                if (tapType == TapType.UP) renderer.nextPage()
            }
        })
    }
}
