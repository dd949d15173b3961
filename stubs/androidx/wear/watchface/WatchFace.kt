// Stand-in for the Wear OS watch-face library's WatchFace and its tap types (androidx.wear.watchface):
// the face's type, its renderer and the tap listener that the host delivers taps to.
package androidx.wear.watchface

class WatchFace(val watchFaceType: Int, val renderer: Renderer) {
    var tapListener: TapListener? = null
        private set

    fun setTapListener(listener: TapListener?): WatchFace = apply { tapListener = listener }

    interface TapListener {
        fun onTapEvent(tapType: Int, tapEvent: TapEvent, complicationSlot: ComplicationSlot?)
    }
}

object WatchFaceType {
    const val DIGITAL = 0
}

object TapType {
    const val DOWN = 0
    const val UP = 1
}

class TapEvent(val xPos: Int, val yPos: Int)

/** No slot is ever built here: the face has none. */
class ComplicationSlot

class ComplicationSlotsManager
