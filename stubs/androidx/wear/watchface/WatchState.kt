// Stand-in for the Wear OS watch-face library's WatchState (androidx.wear.watchface): the flows
// that the host sets and the face watches.
package androidx.wear.watchface

import kotlinx.coroutines.flow.StateFlow

class WatchState(
    val isAmbient: StateFlow<Boolean?>,
    val isVisible: StateFlow<Boolean?>,
)
