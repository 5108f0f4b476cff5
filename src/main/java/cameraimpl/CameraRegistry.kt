package cameraimpl

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

/** The runtime's cameras by id, and those still being released; guarded by [lock]. */
class CameraRegistry {
    val lock = Any()
    val cameras = LinkedHashMap<String, Camera>()
    val releasing = HashSet<Camera>()
    /** Completes when the last released camera is done; null while none is releasing. */
    var deinitFuture: ListenableFuture<Any?>? = null
    var deinitCompleter: CallbackToFutureAdapter.Completer<Any?>? = null
}
