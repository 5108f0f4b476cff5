package sharing

import cameraimpl.OptionsSnapshot
import cameraimpl.UseCaseConfig

/** The stream-sharing use case's config. */
class SharedStreamConfig(options: OptionsSnapshot) : UseCaseConfig, cameraimpl.ReadableOptions by options
