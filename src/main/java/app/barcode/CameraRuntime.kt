package app.barcode

import android.content.Context
import android.os.CancellationSignal
import androidx.concurrent.futures.CallbackToFutureAdapter
import cameraimpl.CameraRegistry
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/** Owns the cameras that the scanner uses and releases them on [shutdown]. */
class CameraRuntime(context: Context, val config: CameraRuntimeConfig) {
    /** Runs the runtime's callbacks on the main thread. */
    val executor: Executor = context.mainExecutor
    val cameraRegistry = CameraRegistry()
    /** Cancelled on shutdown, so no retry opens a camera afterwards. */
    val retryScheduler = CancellationSignal()
    /** Created on the first frame that needs a rotation. */
    val rotationTracker: Lazy<RotationTracker> = lazy { RotationTracker(context) }

    /** Releases every camera; the future completes when all are released. */
    fun shutdown(): ListenableFuture<Any?> =
        CallbackToFutureAdapter.getFuture(CallbackRouter(5, CallbackToFutureAdapter.getFuture(CallbackRouter(0, this))))
}
