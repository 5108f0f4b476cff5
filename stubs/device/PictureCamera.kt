/*
 * Stand-in for a camera device, which this machine has none of: it holds pictures and delivers
 * each as a frame through its ImageSource, records the zoom ratio set on it, and completes its
 * release through a SettableResult. The host puts it into CameraRuntime.cameraRegistry.cameras
 * by passing it to ScannerPlugin.start.
 */
package device

import android.graphics.Bitmap
import cameraimpl.Camera
import cameraimpl.CameraImage
import cameraimpl.ImageListener
import cameraimpl.ImageSource
import cameraimpl.ZoomControl
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import surface.SettableResult

class PictureCamera(pictures: List<Bitmap>) : Camera, ImageSource, ZoomControl {
    private val pictures = ArrayDeque(pictures)
    @Volatile
    var zoomRatio = 1f
        private set
    /** Frames closed so far. */
    @Volatile
    var closedFrames = 0
        private set
    private var latest: CameraImage? = null
    private var listener: Pair<ImageListener, Executor>? = null

    /** Delivers the next held picture as a new frame; false when none is left. */
    fun capture(): Boolean {
        val current = synchronized(this) {
            val picture = pictures.removeFirstOrNull() ?: return false
            // A frame nobody acquired is dropped, as a full image queue drops it.
            latest?.close()
            latest = Frame(picture)
            listener
        }
        current?.let { (listener, executor) -> executor.execute { listener.onImageAvailable(this) } }
        return true
    }

    @Synchronized
    override fun acquireLatestImage(): CameraImage? = latest.also { latest = null }

    @Synchronized
    override fun setOnImageAvailableListener(listener: ImageListener, executor: Executor) {
        this.listener = listener to executor
    }

    override fun setZoomRatio(ratio: Float) {
        zoomRatio = ratio
    }

    override fun release(): ListenableFuture<Any?> {
        val released = SettableResult()
        released.set(null)
        return released.future
    }

    override fun cameraControl(): ZoomControl = this

    override fun frames(): ImageSource = this

    private inner class Frame(private val picture: Bitmap) : CameraImage {
        override fun mediaImage(): Any = picture

        override fun close() {
            closedFrames++
        }
    }
}
