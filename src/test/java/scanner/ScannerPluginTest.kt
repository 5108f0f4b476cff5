/*
 * Drives ScannerPlugin with PictureCamera frames that hold real QR codes drawn by ZXing's
 * QRCodeWriter, and collects in results and errors what the plugin hands to its result and error
 * callbacks. Tests start the plugin through start and feed one picture at a time with scanNext.
 * scanNext waits for the frame to be closed, so each assertion comes after the plugin is done with
 * that frame. The last two tests exercise CameraRuntime shutdown and CameraConfigBuilder options
 * directly.
 */
package scanner

import android.graphics.Bitmap
import android.graphics.Color
import app.barcode.CallbackRouter
import app.barcode.CameraConfigBuilder
import app.barcode.CameraRuntime
import cameraimpl.MutableOptions
import cameraimpl.UseCaseConfig
import cameraimpl.CaptureKind
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.glowfinity.moa_family.TestHost.idleUntil
import detection.DetectionSpeed
import device.PictureCamera
import options.TargetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import sharing.SharedStreamUseCase

/** The barcode scanner plug-in over the camera and ML Kit stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ScannerPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val plugin = ScannerPlugin(context)
    /**
     * JUnit makes a new test object for each test, so the plugin and both lists start empty every
     * time.
     */
    private val results = ArrayList<Any?>()
    private val errors = ArrayList<String>()

    /** A QR code of [text], [codeSize] pixels wide, centred on a white square of [frameSize]. */
    private fun qr(text: String, codeSize: Int = 200, frameSize: Int = 240, inverted: Boolean = false): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, codeSize, codeSize)
        val (dark, light) = if (inverted) Color.WHITE to Color.BLACK else Color.BLACK to Color.WHITE
        // Centres the code: a 240 frame and a 200 code give offset 20, so the code fills pixels 20
        // to 219 on each axis inside a light border.
        val offset = (frameSize - codeSize) / 2
        val pixels = IntArray(frameSize * frameSize) { i ->
            val x = i % frameSize - offset
            val y = i / frameSize - offset
            if (x in 0 until codeSize && y in 0 until codeSize && matrix[x, y]) dark else light
        }
        return Bitmap.createBitmap(pixels, frameSize, frameSize, Bitmap.Config.ARGB_8888)
    }

    /**
     * The 1_000 matches the 1 000 ms by which the NORMAL-speed test advances the main looper
     * before its third frame.
     */
    private fun start(camera: PictureCamera, speed: DetectionSpeed = DetectionSpeed.UNRESTRICTED, invert: Boolean = false) =
        plugin.start(camera, speed, 1_000, invert, { results.add(it) }, { errors += it })

    /** Delivers the camera's next picture and waits until its frame is closed. */
    private fun scanNext(camera: PictureCamera) {
        // The count is read before capture, so the wait is for this frame's close.
        val closed = camera.closedFrames
        camera.capture()
        idleUntil { camera.closedFrames > closed }
    }

    @Test
    fun liveScanningSendsBarcodesOnce() {
        val camera = PictureCamera(listOf(qr("hello"), Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)))
        start(camera)
        scanNext(camera)
        assertEquals(listOf(listOf(mapOf("rawValue" to "hello", "format" to (1 shl BarcodeFormat.QR_CODE.ordinal)))), results)
        scanNext(camera)
        // The picture without a code adds no entry, though both frames were closed.
        assertEquals(1, results.size)
        assertEquals(2, camera.closedFrames)
    }

    @Test
    fun normalSpeedDropsFramesUntilTheTimeout() {
        val camera = PictureCamera(listOf(qr("a"), qr("b"), qr("c")))
        start(camera, DetectionSpeed.NORMAL)
        scanNext(camera)
        scanNext(camera)
        // Under NORMAL speed, frame b is closed without a result; it never appears, since
        // results[1] below is c.
        assertEquals(1, results.size)
        // Moving the main looper's clock past the 1 000 ms timeout lets the third frame through.
        ShadowLooper.idleMainLooper(1_000, java.util.concurrent.TimeUnit.MILLISECONDS)
        scanNext(camera)
        assertEquals("c", (results[1] as List<Map<*, *>>)[0]["rawValue"])
    }

    @Test
    fun invertOptionReadsLightCodesOnDarkGround() {
        val camera = PictureCamera(listOf(qr("light", inverted = true)))
        start(camera, invert = true)
        scanNext(camera)
        assertEquals("light", (results.single() as List<Map<*, *>>)[0]["rawValue"])
    }

    @Test
    fun conversionFailureGoesToTheErrorSink() {
        // A recycled bitmap cannot be read, so the frame ends in one report to errors and none to
        // results.
        val recycled = qr("x").apply { recycle() }
        val camera = PictureCamera(listOf(recycled))
        start(camera, invert = true)
        scanNext(camera)
        assertEquals(1, errors.size)
        assertTrue(results.isEmpty())
    }

    @Test
    fun stillImageGoesToTheForwarderOrTheErrorCallback() {
        val found = ArrayList<Any?>()
        plugin.analyzeImage(qr("still"), ResultForwarder { found.add(it) }) { errors += it }
        idleUntil { found.isNotEmpty() }
        assertEquals("still", (found.single() as List<Map<*, *>>)[0]["rawValue"])
        plugin.analyzeImage(qr("y").apply { recycle() }, ResultForwarder { found.add(it) }) { errors += it }
        idleUntil { errors.isNotEmpty() }
    }

    @Test
    fun smallBarcodeZoomsTheCameraAndNoCameraAnswersFalse() {
        val camera = PictureCamera(listOf(qr("far", codeSize = 60, frameSize = 400)))
        start(camera)
        scanNext(camera)
        assertTrue(camera.zoomRatio > 2f)
        plugin.stop()
        // Once the plugin is stopped there is no camera to zoom, so setZoom answers false.
        assertFalse(CallbackRouter(3, plugin).setZoom(2f))
    }

    @Test
    fun stopDiscardsLaterFramesAndCompletes() {
        val camera = PictureCamera(listOf(qr("late")))
        start(camera)
        val stopped = plugin.stop()
        // This frame arrives after stopping completes; scanNext still waits for it to be closed,
        // and results stays empty.
        idleUntil { stopped.isDone }
        scanNext(camera)
        assertTrue(results.isEmpty())
    }

    @Test
    fun shutdownReleasesEveryCameraAndResetsTheTracker() {
        val runtime = CameraRuntime(context, CameraConfigBuilder(0).createAnalysisConfig())
        runtime.cameraRegistry.cameras["0"] = PictureCamera(emptyList())
        runtime.cameraRegistry.cameras["1"] = PictureCamera(emptyList())
        val tracker = runtime.rotationTracker.value
        tracker.lastRotation = 90
        val done = runtime.shutdown()
        idleUntil { done.isDone }
        assertTrue(runtime.cameraRegistry.cameras.isEmpty() && runtime.cameraRegistry.releasing.isEmpty())
        assertEquals(-1, tracker.lastRotation)
    }

    @Test
    fun configsRegisterTheirTargetAndMergeByPriority() {
        val runtimeConfig = CameraConfigBuilder(0).createAnalysisConfig()
        assertEquals(CameraRuntime::class.java, runtimeConfig.retrieveOption(TargetOptions.TARGET_CLASS, null))
        assertTrue((runtimeConfig.retrieveOption(TargetOptions.TARGET_NAME, null) as String).startsWith("app.barcode.CameraRuntime-"))

        // Built over given options, the builder fills in the capture type and target class, and it
        // refuses a preset target class of another type.
        val shared = CameraConfigBuilder(MutableOptions.create(), 1).useCaseConfig()
        assertEquals(CaptureKind.STREAM_SHARING, shared.retrieveOption(UseCaseConfig.CAPTURE_TYPE, null))
        assertEquals(SharedStreamUseCase::class.java, shared.retrieveOption(TargetOptions.TARGET_CLASS, null))
        val wrong = MutableOptions.create().apply { putOption(TargetOptions.TARGET_CLASS, String::class.java) }
        assertThrows(IllegalArgumentException::class.java) { CameraConfigBuilder(wrong, 1) }

        val merged = CameraConfigBuilder(2)
        // For size, priority 2 beats priority 1, so big stays; for fps, the plain put of 30 yields
        // to 60 put with priority 1.
        merged.mergeOptions(MutableOptions.create().apply { putOptionWithPriority("size", 2, "big"); putOption("fps", 30) })
        merged.mergeOptions(MutableOptions.create().apply { putOptionWithPriority("size", 1, "small"); putOptionWithPriority("fps", 1, 60) })
        val capture = merged.createCaptureConfig()
        assertEquals("big", capture.retrieveOption("size", null))
        assertEquals(60, capture.retrieveOption("fps", null))
        // Made from a number alone, this builder has no mutable config, and asking for one throws
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { merged.mutableConfig() }
    }
}
