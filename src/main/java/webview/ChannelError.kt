package webview

/** An error to send over a channel as [code, errorMessage, details]. */
class ChannelError(val code: String, val errorMessage: String?, val details: Any?) : Throwable(errorMessage)
