package tasks

/** A task, as its complete listeners get it. */
interface TaskResult
