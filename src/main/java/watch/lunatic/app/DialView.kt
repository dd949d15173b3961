package watch.lunatic.app

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import java.time.ZonedDateTime
import watch.lunatic.LunaticState
import watch.lunatic.render.InfoPanel
import watch.lunatic.render.LunaticPainter

/** Renders a [LunaticState] dial; taps cycle through three pages, the last two with an info panel. */
class DialView(context: Context, private val state: LunaticState) : View(context) {
    private val painter = LunaticPainter()
    private val panel = InfoPanel()
    private var page = 0

    // Redraws at the start of every minute.
    private val tick = object : Runnable {
        override fun run() {
            invalidate()
            // Waits until the next whole minute of the system clock. At 45,300 ms into a minute
            // this waits 14,700 ms.
            postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L)
        }
    }

    fun start() {
        // Posting makes invalidate run on the view's thread, whichever thread invokes onTide.
        state.onTide = { post { invalidate() } }
        // Clearing first keeps repeated start() calls from running two tick chains.
        removeCallbacks(tick)
        post(tick)
    }

    fun stop() {
        state.onTide = null
        removeCallbacks(tick)
        page = 0
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP) {
            // Pages go 0, 1, 2, 0. Page 0 is the bare dial and page 2 hides the hand and the moon.
            page = (page + 1) % InfoPanel.PAGES
            invalidate()
        }
        return true
    }

    override fun onDraw(c: Canvas) {
        val now = ZonedDateTime.now()
        val base = state.frame(now, false)
        painter.draw(c, width, height, if (page == InfoPanel.MOON) base.copy(hand = false, moon = false) else base)
        if (page != 0) panel.draw(c, width, height, state.info(base, now.zone), page)
    }
}
