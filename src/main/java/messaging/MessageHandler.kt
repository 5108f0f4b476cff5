package messaging

import channels.ChannelCall

/** Handles a message; the answer goes to [reply]. */
fun interface MessageHandler {
    fun onMessage(message: Any?, reply: ChannelCall)
}
