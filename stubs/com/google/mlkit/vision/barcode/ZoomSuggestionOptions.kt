/* Stand-in for ML Kit's ZoomSuggestionOptions (not served by the registries). */
package com.google.mlkit.vision.barcode

class ZoomSuggestionOptions private constructor(val zoomCallback: ZoomCallback) {

    /** Told the zoom ratio that would make a small barcode readable; answers whether it zoomed. */
    fun interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }

    /**
     * Takes no maximum zoom ratio, which ML Kit's builder sets with setMaxSupportedZoomRatio.
     */
    class Builder(private val zoomCallback: ZoomCallback) {
        fun build(): ZoomSuggestionOptions = ZoomSuggestionOptions(zoomCallback)
    }
}
