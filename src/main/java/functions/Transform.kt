package functions

/** Turns a value into another. */
fun interface Transform {
    fun applyFunction(o: Any?): Any?
}
