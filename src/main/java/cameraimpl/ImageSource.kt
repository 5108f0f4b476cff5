package cameraimpl

import java.util.concurrent.Executor

/** Delivers a camera's frames. */
interface ImageSource {
    /** The newest frame not yet taken, or null. */
    fun acquireLatestImage(): CameraImage?

    /** Replaces the listener told of each new frame on [executor]. */
    fun setOnImageAvailableListener(listener: ImageListener, executor: Executor)
}
