package channels

/** The answer to a channel call; exactly one method is called once. */
interface CallResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
