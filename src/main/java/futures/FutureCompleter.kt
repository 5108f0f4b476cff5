package futures

/** Completes the future it was made for; only the first call takes effect. */
interface FutureCompleter {
    fun set(value: Any?): Boolean

    fun setException(t: Throwable): Boolean

    fun setCancelled(): Boolean
}
