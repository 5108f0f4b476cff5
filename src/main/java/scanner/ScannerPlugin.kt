package scanner

import android.content.Context
import android.graphics.Bitmap
import app.barcode.CallbackRouter
import app.barcode.CameraConfigBuilder
import app.barcode.CameraRuntime
import app.barcode.CountingImageReader
import callbacks.ErrorCallback
import cameraimpl.Camera
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import detection.DetectionSpeed
import tasks.TaskExecutors
import tasks.TaskImpl

/** Scans barcodes from a camera's frames or from a still image. */
class ScannerPlugin(private val context: Context) {
    /** The live scan; kept after stop, with no scanner and no camera. */
    var session: ScannerSession? = null
    private var runtime: CameraRuntime? = null

    /** Scans each frame of [camera]; barcodes go to [results], failures to [errors]. */
    fun start(
        camera: Camera,
        speed: DetectionSpeed,
        timeoutMillis: Long,
        invert: Boolean,
        results: (List<Map<String, Any?>>) -> Unit,
        errors: ScannerSession.ErrorSink
    ) {
        val runtime = CameraRuntime(context, CameraConfigBuilder(0).createAnalysisConfig())
        runtime.cameraRegistry.cameras["0"] = camera
        val zoom = ZoomSuggestionOptions.Builder(CallbackRouter(ROUTER_TAG, this)).build()
        val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setZoomSuggestionOptions(zoom).build())
        val session = ScannerSession(scanner, camera, speed, timeoutMillis, invert, errors, results)
        this.runtime = runtime
        this.session = session
        CountingImageReader(camera.frames(), CallbackRouter(1, CallbackRouter(ROUTER_TAG, session)), runtime)
    }

    /** Closes the scanner, discards frames that still arrive and releases the cameras. */
    fun stop(): ListenableFuture<Any?> {
        val runtime = runtime ?: return Futures.immediateFuture(null)
        val session = session as ScannerSession
        this.runtime = null
        session.scanner?.close()
        session.scanner = null
        session.camera?.frames()?.setOnImageAvailableListener(CallbackRouter(ROUTER_TAG, null), context.mainExecutor)
        session.camera = null
        return runtime.shutdown()
    }

    /** Scans one picture with a scanner of its own, closed when the scan completes. */
    fun analyzeImage(bitmap: Bitmap, forwarder: ResultForwarder, onError: ErrorCallback) {
        val scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().build())
        (scanner.process(InputImage.fromBitmap(bitmap, 0)) as TaskImpl)
            .addSuccessListener(TaskExecutors.MAIN, CallbackRouter(ROUTER_TAG, forwarder))
            .addFailureListener(TaskExecutors.MAIN, CallbackRouter(ROUTER_TAG, onError))
            .addCompleteListener(TaskExecutors.MAIN, CallbackRouter(ROUTER_TAG, scanner))
    }

    private companion object {
        const val ROUTER_TAG = 3
    }
}
