package cameraimpl

import com.google.common.util.concurrent.ListenableFuture

/** A camera of the device. */
interface Camera {
    /** Stops the camera; the future completes once it is released. */
    fun release(): ListenableFuture<Any?>

    fun cameraControl(): ZoomControl?

    /** Where the camera's frames arrive. */
    fun frames(): ImageSource
}
