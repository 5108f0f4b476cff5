/* Stand-in for ML Kit's BarcodeScanner (not served by the registries). */
package com.google.mlkit.vision.barcode

import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import tasks.TaskResult

interface BarcodeScanner : Closeable {
    /** Scans [image] off the caller's thread; the task's result is the List of Barcodes found. */
    fun process(image: InputImage): TaskResult

    /** Frees the scanner; a scan still running is cancelled. */
    override fun close()
}
