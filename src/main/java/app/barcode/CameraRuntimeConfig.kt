package app.barcode

import cameraimpl.OptionsSnapshot
import cameraimpl.ReadableOptions

/** The options a CameraRuntime is built with. */
class CameraRuntimeConfig(options: OptionsSnapshot) : ReadableOptions by options
