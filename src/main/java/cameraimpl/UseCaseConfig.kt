package cameraimpl

/** The options of one use case. */
interface UseCaseConfig : ReadableOptions {
    companion object {
        const val CAPTURE_TYPE = "useCase.captureType"
    }
}
