package app.barcode

import cameraimpl.ImageSource

/** Hands each new frame of [source] to [analyzer], counting the frames. */
class CountingImageReader(val source: ImageSource, val analyzer: CallbackRouter, val runtime: CameraRuntime) {
    val lock = Any()
    var imageCount = 0

    init {
        source.setOnImageAvailableListener(CallbackRouter(2, this), runtime.executor)
    }

    fun handleImage(source: ImageSource) {
        val image = source.acquireLatestImage() ?: return
        val rotation = runtime.rotationTracker.value.lastRotation
        analyzer.analyzeFrame(FrameProxy(image, FrameInfo(if (rotation < 0) 0 else rotation)))
    }
}
