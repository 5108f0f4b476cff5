package channels

import bridge.CallArguments
import messaging.ReplyHandler
import org.json.JSONObject

/**
 * A call or message from the UI. [payload] is the method name of a call or the message itself;
 * [arguments] is a Map or JSONObject; [replyHandler] takes the reply to a message.
 */
class ChannelCall(val payload: Any?, val arguments: Any?, private val replyHandler: ReplyHandler?) : CallArguments {

    override fun argument(key: String): Any? = when (arguments) {
        is Map<*, *> -> arguments[key]
        is JSONObject -> if (arguments.isNull(key)) null else arguments.get(key)
        else -> null
    }

    fun reply(value: Any?) {
        replyHandler?.reply(value)
    }
}
