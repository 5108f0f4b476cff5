package tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object TaskExecutors {
    /** Runs tasks on the main looper. */
    @JvmField
    val MAIN: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
