package webview

/** Holds the instance store that the web-view APIs share. */
class InstanceRegistrar(val store: InstanceStore)
