package tasks

/** The outcome of a task as its listeners read it. */
interface TaskResult {
    val isComplete: Boolean
    val isCanceled: Boolean
    val result: Any?
    val exception: Exception?
}
