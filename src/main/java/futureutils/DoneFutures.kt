package futureutils

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

object DoneFutures {
    /** Already completed with null. */
    @JvmField
    val COMPLETED: ListenableFuture<Any?> = Futures.immediateFuture(null)
}
