package support

import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor

object DirectExecutors {
    /** Runs each task at once on the caller's thread. */
    fun get(): Executor = MoreExecutors.directExecutor()
}
