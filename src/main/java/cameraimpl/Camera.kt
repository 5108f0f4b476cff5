package cameraimpl

import concurrent.PendingResult

/** A camera of the device. */
interface Camera {
    /** Stops the camera; the future completes once it is released. */
    fun release(): PendingResult

    fun cameraControl(): ZoomControl?

    /** Where the camera's frames arrive. */
    fun frames(): ImageSource
}
