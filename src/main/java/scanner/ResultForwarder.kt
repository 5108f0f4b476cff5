package scanner

import com.google.mlkit.vision.barcode.common.Barcode

/** Hands a still image's barcodes to [callback] as [{rawValue, format}]. */
class ResultForwarder(val callback: (List<Map<String, Any?>>) -> Unit) {
    fun handle(barcodes: Any?) {
        callback(encode(barcodes))
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun encode(barcodes: Any?): List<Map<String, Any?>> =
            (barcodes as List<Barcode>).map { mapOf("rawValue" to it.rawValue, "format" to it.format) }
    }
}
