package surface

import app.barcode.CallbackRouter
import concurrent.PendingResult
import futures.FutureCompleter
import support.FutureAdapters

/** A future completed from outside with [set]. */
class SettableResult {
    lateinit var completer: FutureCompleter
    val future: PendingResult = FutureAdapters.getFuture(CallbackRouter(12, this))

    fun set(value: Any?): Boolean = completer.set(value)
}
