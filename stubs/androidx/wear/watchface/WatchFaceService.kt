// Stand-in for the Wear OS watch-face library's service (androidx.wear.watchface), which is served
// only by Google's own repository. The Wear OS host is not rebuilt: whoever hosts the face (the
// start and the tests here) calls createWatchFace itself.
package androidx.wear.watchface

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.SurfaceHolder
import androidx.wear.watchface.style.CurrentUserStyleRepository

abstract class WatchFaceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    abstract suspend fun createWatchFace(
        surfaceHolder: SurfaceHolder,
        watchState: WatchState,
        complicationSlotsManager: ComplicationSlotsManager,
        currentUserStyleRepository: CurrentUserStyleRepository,
    ): WatchFace
}
