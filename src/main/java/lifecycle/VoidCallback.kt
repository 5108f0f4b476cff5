package lifecycle

/** A callback whose result is Void: null when it succeeds. */
fun interface VoidCallback {
    fun call(input: Any?): Any?
}
