package app.barcode

import android.content.Context
import android.view.OrientationEventListener

/** Follows the device orientation as a rotation of 0, 90, 180 or 270 degrees. */
class RotationTracker(context: Context) {
    val lock = Any()
    /** The last rotation seen, or -1 before the first. */
    var lastRotation = -1
    /** Run after each orientation reading. */
    val callbacks = ArrayList<Runnable>()
    val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return
            }
            val toRun = synchronized(lock) {
                lastRotation = (orientation + 45) / 90 % 4 * 90
                callbacks.toList()
            }
            toRun.forEach { it.run() }
        }
    }

    init {
        listener.enable()
    }
}
