package webview

/** Tells the UI, through [api], to drop its strong reference to a released instance. */
class ReleaseCallback(val api: InstanceManagerApi) {
    fun onReleased(identifier: Long) {
        api.removeStrongReference(identifier)
    }
}
