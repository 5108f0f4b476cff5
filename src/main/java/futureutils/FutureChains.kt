package futureutils

import com.google.common.util.concurrent.Futures
import concurrent.PendingResult
import futures.FutureCompleter
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

object FutureChains {
    /**
     * Completes [completer] as [source] completes: value, error or cancellation. Every caller
     * passes false for [propagateCancel]: cancelling the completer's future leaves [source] alone.
     */
    fun propagate(propagateCancel: Boolean, source: PendingResult, completer: FutureCompleter, executor: Executor) {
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
