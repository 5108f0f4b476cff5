package messaging

import channels.CallResult
import channels.ChannelCall

fun interface CallHandler {
    fun onCall(call: ChannelCall, result: CallResult)
}
