package webview

/** What a pigeon_newInstance reply needs: the caller's callback. */
class NewInstanceContext(val callback: (Result<Unit>) -> Unit)

/** What a removeStrongReference reply needs: the identifier it was sent for. */
class RemoveStrongRefContext(val identifier: Long)
