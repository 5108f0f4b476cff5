package futureutils

import com.google.common.util.concurrent.ListenableFuture

/** Turns a value into a future. */
fun interface AsyncTransform {
    fun apply(input: Any?): ListenableFuture<Any?>
}
