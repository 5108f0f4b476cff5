package webview

import app.barcode.CallbackRouter
import messaging.Messenger

/** The web-view plug-in's instance manager channel between the UI and [registrar]'s store. */
class InstanceManagerApi(val registrar: InstanceRegistrar, val messenger: Messenger) {

    init {
        messenger.setMessageHandler(REMOVE_STRONG_REFERENCE, CallbackRouter(ROUTER_TAG, this))
    }

    /** Tells the UI to drop its strong reference to [identifier]; failures are logged. */
    fun removeStrongReference(identifier: Long) {
        messenger.send(REMOVE_STRONG_REFERENCE, listOf(identifier), CallbackRouter(21, RemoveStrongRefContext(identifier)))
    }

    /** Stores [instance] and announces it to the UI as a new [type]; failures go to [callback]. */
    fun newInstance(type: String, instance: Any, callback: (Result<Unit>) -> Unit) {
        val identifier = registrar.store.add(instance)
        val index = TYPES.indexOf(type)
        val tag = if (index < 0) ROUTER_TAG else 22 + index
        messenger.send("$PREFIX.$type.pigeon_newInstance", listOf(identifier), CallbackRouter(tag, NewInstanceContext(callback)))
    }

    private companion object {
        const val PREFIX = "dev.flutter.pigeon.webview_flutter_android"
        const val REMOVE_STRONG_REFERENCE = "$PREFIX.PigeonInternalInstanceManager.removeStrongReference"
        const val ROUTER_TAG = 7
        /** The types with their own reply tag, from 22 on; any other is FileChooserParams. */
        val TYPES = listOf("AndroidMessage", "Certificate", "ClientCertRequest", "ConsoleMessage", "CookieManager", "CustomViewCallback")
    }
}
