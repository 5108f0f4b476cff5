package futures

/** Takes the completer of a new future; the returned value labels the future when printed. */
fun interface CompleterResolver {
    fun attachCompleter(completer: FutureCompleter): Any
}
