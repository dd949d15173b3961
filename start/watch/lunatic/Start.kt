package watch.lunatic

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import androidx.wear.watchface.ComplicationSlotsManager
import androidx.wear.watchface.TapEvent
import androidx.wear.watchface.TapType
import androidx.wear.watchface.WatchState
import androidx.wear.watchface.style.CurrentUserStyleRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import watch.lunatic.app.MainActivity
import watch.lunatic.face.LunaticWatchFaceService

/**
 * Starts the app and the watch face on this machine and writes what they show to
 * target/screens/ (README). Robolectric hosts the app; for the watch face it does the Wear OS
 * host's part through the stand-in in stubs/. With -Dfix=LAT,LNG the device has that location and
 * the app is granted the permission it asks for.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    private val out = File("target/screens").apply { mkdirs() }

    @Test
    fun app() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (device(activity.application)) {
            // The app asked for the permission in onCreate; the user grants it.
            val asked = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        val window = activity.window.decorView
        val dial = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        shot(window, "app-0.png")
        tap(dial)
        // Page 1 asks for the tide; its landing asks the dial for a redraw.
        shadowOf(dial).clearWasInvalidated()
        shot(window, "app-1.png")
        waitFor { shadowOf(dial).wasInvalidated() }
        tap(dial)
        shot(window, "app-2.png")
    }

    @Test
    fun face() {
        val service = Robolectric.setupService(LunaticWatchFaceService::class.java)
        device(service.application)
        val surface = BitmapSurface(454)
        val ambient = MutableStateFlow<Boolean?>(false)
        val face = runBlocking {
            service.createWatchFace(surface, WatchState(ambient, MutableStateFlow(true)),
                ComplicationSlotsManager(), CurrentUserStyleRepository())
        }
        face.renderer.invalidate()
        idle()
        surface.save("face-0.png")
        val frames = surface.frames
        face.tapListener!!.onTapEvent(TapType.UP, TapEvent(227, 227), null)
        idle()
        surface.save("face-1.png")
        // The tide that page 1 asked for redraws the face when it lands.
        waitFor { surface.frames > frames + 1 }
        face.tapListener!!.onTapEvent(TapType.UP, TapEvent(227, 227), null)
        idle()
        surface.save("face-2.png")
        ambient.value = true
        face.renderer.invalidate()
        idle()
        surface.save("face-ambient.png")
        face.renderer.onDestroy()
    }

    /** With -Dfix=LAT,LNG: the device is there now and the app may know it. */
    private fun device(app: Application): Boolean {
        val fix = System.getProperty("fix").orEmpty()
        if (fix.isBlank()) return false
        val (lat, lng) = fix.split(',').map(String::toDouble)
        deviceAt(app, lat, lng)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        return true
    }

    private fun shot(v: View, name: String) = write(drawn(v), name)

    private fun write(bitmap: Bitmap, name: String) {
        val file = File(out, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.path}")
    }

    private fun BitmapSurface.save(name: String) = write(bitmap, name)
}

/** The device's last known location is [lat], [lng], taken at [time]. */
fun deviceAt(app: Application, lat: Double, lng: Double, time: Long = System.currentTimeMillis()) =
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; this.time = time
    })

/** A tap in the middle of [v]. */
fun tap(v: View) {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.width / 2f, v.height / 2f, 0))
    idle()
}

/** What [v] draws. */
fun drawn(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

/** Runs what the main looper has due now. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done], for at most 20 s of the tide worker's time. */
fun waitFor(done: () -> Boolean) {
    repeat(400) {
        idle()
        if (done()) return
        Thread.sleep(50)
    }
    error("timed out")
}

/** The host's surface for a watch face: a square bitmap; [frames] counts those posted. */
class BitmapSurface(size: Int) : SurfaceHolder {
    val bitmap: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    var frames = 0
        private set

    override fun lockCanvas() = Canvas(bitmap)
    override fun lockCanvas(dirty: Rect?) = Canvas(bitmap)
    override fun unlockCanvasAndPost(canvas: Canvas) { frames++ }
    override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
    override fun getSurface(): Surface? = null
    override fun addCallback(callback: SurfaceHolder.Callback?) {}
    override fun removeCallback(callback: SurfaceHolder.Callback?) {}
    override fun isCreating() = false
    @Deprecated("unused") override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
}
