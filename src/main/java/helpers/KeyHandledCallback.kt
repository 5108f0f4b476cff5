package helpers

/** Told whether the UI handled a key event. */
fun interface KeyHandledCallback {
    fun onHandled(handled: Boolean)
}
