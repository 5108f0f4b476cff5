package app.barcode

import cameraimpl.CameraImage

/** A camera frame with the rotation it was taken at. */
class FrameProxy(val wrapped: CameraImage, val frameInfo: FrameInfo) {
    fun close() = wrapped.close()
}

class FrameInfo(private val rotation: Int) {
    fun rotationDegrees(): Int = rotation
}
