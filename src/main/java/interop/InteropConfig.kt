package interop

import cameraimpl.OptionsSnapshot
import cameraimpl.ReadableOptions

/** Capture options merged for the camera device. */
class InteropConfig(options: OptionsSnapshot) : ReadableOptions by options
