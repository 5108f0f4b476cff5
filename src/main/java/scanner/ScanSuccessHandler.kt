package scanner

import android.graphics.Bitmap
import app.barcode.FrameProxy
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Sends the barcodes found in [inputImage] to the session's results, then releases the frame. */
class ScanSuccessHandler(
    val session: ScannerSession,
    val frame: FrameProxy,
    val inputImage: InputImage,
    val released: AtomicBoolean,
    val bitmapRef: Ref.ObjectRef<Bitmap?>
) {
    fun handle(barcodes: Any?) {
        val found = ResultForwarder.encode(barcodes)
        if (found.isNotEmpty()) {
            session.results(found)
        }
        ScannerSession.releaseFrame(released, bitmapRef, frame)
    }
}
