package concurrent

import com.google.common.util.concurrent.ListenableFuture

/** A future whose listeners run, each on its executor, once it is done. */
typealias PendingResult = ListenableFuture<Any?>
