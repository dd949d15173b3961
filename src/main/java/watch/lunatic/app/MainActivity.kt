/*
 * Hosts a single DialView over a LunaticState. On create it either asks for coarse location or, if
 * that is already held, calls refreshFix. The dial's minute redraws and tide callback are started
 * on resume and stopped on pause.
 */
package watch.lunatic.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import watch.lunatic.LunaticState

class MainActivity : Activity() {
    private lateinit var state: LunaticState
    private lateinit var dial: DialView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = LunaticState(this)
        dial = DialView(this, state)
        setContentView(dial)
        if (!state.hasLocationPermission()) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        } else {
            // With permission already held, refreshFix gets 600_000L; after a fresh grant it gets
            // 0L.
            state.refreshFix(600_000L)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only a first result of PERMISSION_GRANTED triggers refreshFix; a denial or an empty
        // result array does not.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) state.refreshFix(0L)
    }

    override fun onResume() {
        super.onResume()
        dial.start()
    }

    override fun onPause() {
        // The dial stops before super.onPause, which clears the tide callback and the pending tick
        // and resets it to page 0.
        dial.stop()
        super.onPause()
    }
}
