/*
 * Stand-in for ML Kit's barcode scanning (not served by the registries): decodes with ZXing core,
 * each scan on a thread of its own, and suggests a zoom for a barcode that is small in the frame.
 */
package com.google.mlkit.vision.barcode

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import kotlin.concurrent.thread
import tasks.TaskImpl
import tasks.TaskResult

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingScanner(options)

    private class ZxingScanner(private val options: BarcodeScannerOptions) : BarcodeScanner {
        @Volatile
        private var closed = false

        override fun process(image: InputImage): TaskResult {
            val task = TaskImpl()
            thread(isDaemon = true, name = "barcode-scanning") {
                try {
                    check(!closed) { "This detector is already closed!" }
                    val barcodes = decode(image)
                    if (closed) task.cancel() else task.setResult(barcodes)
                } catch (e: Exception) {
                    task.setException(e)
                }
            }
            return task
        }

        override fun close() {
            closed = true
        }

        private fun decode(image: InputImage): List<Barcode> {
            val width = image.bitmap.width
            val height = image.bitmap.height
            val pixels = IntArray(width * height)
            image.bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
            val results = try {
                GenericMultipleBarcodeReader(MultiFormatReader())
                    .decodeMultiple(binary, mapOf(DecodeHintType.TRY_HARDER to true))
            } catch (e: NotFoundException) {
                emptyArray<Result>()
            }
            suggestZoom(results, minOf(width, height))
            // The format bit follows ZXing's BarcodeFormat order rather than ML Kit's FORMAT_
            // constants, so values differ from ML Kit's: QR is 1 shl 11 here and 256 there.
            return results.map { Barcode(it.text, 1 shl it.barcodeFormat.ordinal) }
        }

        /** A barcode under a quarter of the frame asks for the zoom that brings it to half. */
        private fun suggestZoom(results: Array<Result>, frameSize: Int) {
            val callback = options.zoomSuggestionOptions?.zoomCallback ?: return
            val points = results.firstOrNull()?.resultPoints?.filterNotNull().orEmpty()
            if (points.size < 2) {
                return
            }
            val size = maxOf(points.maxOf { it.x } - points.minOf { it.x }, points.maxOf { it.y } - points.minOf { it.y })
            val ratio = frameSize / (2f * size)
            if (ratio >= 2f) {
                // Unlike ML Kit, the suggested ratio has no upper bound.
                callback.setZoom(ratio)
            }
        }
    }
}
