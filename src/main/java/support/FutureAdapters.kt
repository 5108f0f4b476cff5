package support

import com.google.common.util.concurrent.AbstractFuture
import concurrent.PendingResult
import futures.CompleterResolver
import futures.FutureCompleter

object FutureAdapters {
    /** A new future whose completer goes to [resolver]; a resolver that throws fails it. */
    @JvmStatic
    fun getFuture(resolver: CompleterResolver): PendingResult {
        val future = CompleterFuture()
        try {
            future.label = resolver.attachCompleter(future)
        } catch (e: Exception) {
            future.setException(e)
        }
        return future
    }

    private class CompleterFuture : AbstractFuture<Any?>(), FutureCompleter {
        var label: Any? = null

        public override fun set(value: Any?): Boolean = super.set(value)

        public override fun setException(t: Throwable): Boolean = super.setException(t)

        override fun setCancelled(): Boolean = super.cancel(false)

        override fun pendingToString(): String = "tag=[$label]"
    }
}
