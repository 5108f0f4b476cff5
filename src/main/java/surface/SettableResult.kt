package surface

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.barcode.CallbackRouter
import com.google.common.util.concurrent.ListenableFuture

/** A future completed from outside with [set]. */
class SettableResult {
    lateinit var completer: CallbackToFutureAdapter.Completer<Any?>
    val future: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(CallbackRouter(12, this))

    fun set(value: Any?): Boolean = completer.set(value)
}
