package messaging

/** Takes the other side's reply to a message; null when nobody listens. */
fun interface ReplyHandler {
    fun reply(answer: Any?)
}
