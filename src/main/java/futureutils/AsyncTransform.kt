package futureutils

import concurrent.PendingResult

/** Turns a value into a future. */
fun interface AsyncTransform {
    fun apply(o: Any?): PendingResult
}
