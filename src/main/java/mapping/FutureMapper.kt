package mapping

/** Maps a value to a future of the result. */
fun interface FutureMapper {
    fun map(input: Any?): Any?
}
