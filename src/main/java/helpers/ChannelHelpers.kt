package helpers

import android.util.Log
import webview.ChannelError

object ChannelHelpers {
    /** Fails [callback] with [error], a reply to [type]'s pigeon_newInstance. */
    fun failWithError(error: Throwable, type: String, callback: (Result<Unit>) -> Unit) {
        Log.e("ChannelHelpers", "$type.pigeon_newInstance failed", error)
        callback(Result.failure(error))
    }

    fun failWithChannelError(code: String, message: String, details: String, type: String, callback: (Result<Unit>) -> Unit) {
        failWithError(ChannelError(code, message, details), type, callback)
    }
}
