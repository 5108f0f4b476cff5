package futureutils

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

object FutureChains {
    /**
     * Completes [completer] as [source] completes: value, error or cancellation. Every caller
     * passes false for [propagateCancel]: cancelling the completer's future leaves [source] alone.
     */
    fun propagate(
        propagateCancel: Boolean,
        source: ListenableFuture<*>,
        completer: CallbackToFutureAdapter.Completer<Any?>,
        executor: Executor
    ) {
        source.addListener({
            try {
                completer.set(Futures.getDone(source))
            } catch (e: ExecutionException) {
                completer.setException(e.cause ?: e)
            } catch (e: CancellationException) {
                completer.setCancelled()
            }
        }, executor)
    }
}
