package tasks

fun interface SuccessListener {
    fun onSuccess(result: Any?)
}

fun interface FailureListener {
    fun onFailure(e: Exception)
}

fun interface CompleteListener {
    fun onComplete(task: TaskResult)
}
