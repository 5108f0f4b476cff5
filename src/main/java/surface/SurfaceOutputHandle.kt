package surface

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.barcode.CallbackRouter
import com.google.common.util.concurrent.ListenableFuture

/** An output surface whose [closeFuture] completes when it is closed. */
class SurfaceOutputHandle {
    lateinit var closeCompleter: CallbackToFutureAdapter.Completer<Any?>
    val closeFuture: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(CallbackRouter(13, this))

    /** Completes the close future; later calls change nothing. */
    fun close() {
        closeCompleter.set(null)
    }
}
