package scanner

import android.graphics.Bitmap
import app.barcode.FrameProxy
import cameraimpl.Camera
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import detection.DetectionSpeed
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** One live scan: what CallbackRouter.analyzeFrame needs for each frame. */
class ScannerSession(
    /** Null once the scanner is closed. */
    var scanner: BarcodeScanner?,
    /** Null once scanning stopped. */
    var camera: Camera?,
    val detectionSpeed: DetectionSpeed,
    val timeoutMillis: Long,
    /** Scans an inverted copy of each frame. */
    val processBitmap: Boolean,
    val errorSink: ErrorSink,
    /** Takes the barcodes of a frame as [{rawValue, format}]. */
    val results: (List<Map<String, Any?>>) -> Unit
) {
    /** Turns a frame's pixels and rotation into the scanner's input. */
    val converter = Converter { image, rotationDegrees -> InputImage.fromBitmap(image as Bitmap, rotationDegrees) }

    /** Set while NORMAL speed drops frames. */
    @Volatile
    var throttled = false

    fun interface Converter {
        fun convert(image: Any, rotationDegrees: Int): InputImage
    }

    fun interface ErrorSink {
        fun report(message: String)
    }

    companion object {
        /** Recycles the kept bitmap and closes the frame, once whichever path calls it first. */
        fun releaseFrame(released: AtomicBoolean, bitmapRef: Ref.ObjectRef<Bitmap?>, frame: FrameProxy) {
            if (released.compareAndSet(false, true)) {
                bitmapRef.element?.recycle()
                frame.close()
            }
        }
    }
}
