package futureutils

import com.google.common.util.concurrent.Futures
import concurrent.PendingResult

object DoneFutures {
    /** Already completed with null. */
    @JvmField
    val COMPLETED: PendingResult = Futures.immediateFuture(null)
}
