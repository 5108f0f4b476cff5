package cameraimpl

/** One frame from a camera; it must be closed once. */
interface CameraImage {
    /** The pixels: a Bitmap, or null when the frame has none. */
    fun mediaImage(): Any?

    fun close()
}
