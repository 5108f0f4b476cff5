package tasks

import java.util.concurrent.Executor

/**
 * A task completed once by [setResult], [setException] or [cancel]. Listeners run on their
 * executor when it completes, or at once when it already has.
 */
class TaskImpl : TaskResult {
    private val lock = Any()
    private val pending = ArrayList<Pair<Executor, Runnable>>()
    private var isComplete = false
    private var isCanceled = false
    private var result: Any? = null
    private var exception: Exception? = null

    fun addSuccessListener(executor: Executor, listener: SuccessListener) = addListener(executor) {
        if (!isCanceled && exception == null) listener.onSuccess(result)
    }

    fun addFailureListener(executor: Executor, listener: FailureListener) = addListener(executor) {
        exception?.let { listener.onFailure(it) }
    }

    fun addCanceledListener(executor: Executor, listener: () -> Unit) = addListener(executor) {
        if (isCanceled) listener()
    }

    fun addCompleteListener(executor: Executor, listener: CompleteListener) = addListener(executor) {
        listener.onComplete(this)
    }

    fun setResult(value: Any?) = complete { result = value }

    fun setException(e: Exception) = complete { exception = e }

    fun cancel() = complete { isCanceled = true }

    private fun addListener(executor: Executor, action: Runnable): TaskImpl {
        synchronized(lock) {
            if (!isComplete) {
                pending.add(executor to action)
                return this
            }
        }
        executor.execute(action)
        return this
    }

    /** Applies [outcome] unless the task is already complete, then runs the waiting listeners. */
    private fun complete(outcome: () -> Unit): Boolean {
        val toRun = synchronized(lock) {
            if (isComplete) {
                return false
            }
            outcome()
            isComplete = true
            pending.toList().also { pending.clear() }
        }
        toRun.forEach { (executor, action) -> executor.execute(action) }
        return true
    }
}
