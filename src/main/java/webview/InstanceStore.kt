package webview

/** The instances that the UI refers to by identifier. */
class InstanceStore {
    private val instances = HashMap<Long, Any>()
    private var nextIdentifier = 0L

    /** Stores [instance] and returns its new identifier. */
    @Synchronized
    fun add(instance: Any): Long {
        val identifier = nextIdentifier++
        instances[identifier] = instance
        return identifier
    }

    /** Drops the instance and tells [callback]; an unknown identifier throws IllegalArgumentException. */
    fun release(identifier: Long, callback: ReleaseCallback) {
        synchronized(this) {
            requireNotNull(instances.remove(identifier)) { "No instance with identifier $identifier" }
        }
        callback.onReleased(identifier)
    }
}
