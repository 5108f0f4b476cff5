package app.barcode

import androidx.concurrent.futures.CallbackToFutureAdapter
import cameraimpl.Camera
import cameraimpl.CameraRegistry

/** A listener with two targets; [tag] selects the behaviour. */
class DualTargetCallback(val tag: Int, val first: Any?, val second: Any?) : Runnable {
    override fun run() {
        when (tag) {
            8 -> {
                // The released camera leaves releasing; the last one completes the deinit future.
                val registry = first as CameraRegistry
                synchronized(registry.lock) {
                    registry.releasing.remove(second as Camera)
                    if (registry.releasing.isEmpty()) {
                        registry.deinitCompleter?.set(null)
                        registry.deinitCompleter = null
                        registry.deinitFuture = null
                    }
                }
            }
            1 -> (second as CallbackToFutureAdapter.Completer<Any?>).set(null)
        }
    }
}
