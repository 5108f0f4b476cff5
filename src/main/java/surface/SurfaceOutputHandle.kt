package surface

import app.barcode.CallbackRouter
import concurrent.PendingResult
import futures.FutureCompleter
import support.FutureAdapters

/** An output surface whose [closeFuture] completes when it is closed. */
class SurfaceOutputHandle {
    lateinit var closeCompleter: FutureCompleter
    val closeFuture: PendingResult = FutureAdapters.getFuture(CallbackRouter(13, this))

    /** Completes the close future; later calls change nothing. */
    fun close() {
        closeCompleter.set(null)
    }
}
