package scanner

import android.graphics.Bitmap
import app.barcode.FrameProxy
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import tasks.FailureListener

/** Reports a failed scan to the session's error sink and releases the frame. */
class ScanFailureHandler(
    val session: ScannerSession,
    val released: AtomicBoolean,
    val bitmapRef: Ref.ObjectRef<Bitmap?>,
    val frame: FrameProxy
) : FailureListener {
    override fun onFailure(e: Exception) {
        session.errorSink.report(e.localizedMessage ?: e.toString())
        ScannerSession.releaseFrame(released, bitmapRef, frame)
    }
}
