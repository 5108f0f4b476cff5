package app.barcode

import cameraimpl.ReadableOptions

interface ExtensibleBuilder {
    fun mutableConfig(): ReadableOptions
}
