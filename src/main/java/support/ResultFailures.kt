package support

object ResultFailures {
    fun create(t: Throwable): Result<Unit> = Result.failure(t)
}
