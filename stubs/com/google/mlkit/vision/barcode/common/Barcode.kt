/* Stand-in for ML Kit's Barcode (not served by the registries): the members this app reads. */
package com.google.mlkit.vision.barcode.common

/** A barcode found; [format] has one bit per ZXing BarcodeFormat, by its ordinal. */
class Barcode(val rawValue: String?, val format: Int)
