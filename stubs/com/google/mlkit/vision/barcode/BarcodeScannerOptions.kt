/* Stand-in for ML Kit's BarcodeScannerOptions (not served by the registries). */
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(val zoomSuggestionOptions: ZoomSuggestionOptions?) {

    class Builder {
        private var zoomSuggestionOptions: ZoomSuggestionOptions? = null

        fun setZoomSuggestionOptions(options: ZoomSuggestionOptions): Builder = apply { zoomSuggestionOptions = options }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(zoomSuggestionOptions)
    }
}
