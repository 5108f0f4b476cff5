package sharing

import cameraimpl.UseCaseConfig

/** A use case that shares one camera stream; the target class of a mode 1 config. */
class SharedStreamUseCase(val config: UseCaseConfig)
