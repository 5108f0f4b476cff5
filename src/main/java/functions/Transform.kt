package functions

/** Turns a value into another. */
fun interface Transform {
    fun applyFunction(input: Any?): Any?
}
