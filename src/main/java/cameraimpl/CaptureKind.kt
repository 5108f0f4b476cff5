package cameraimpl

enum class CaptureKind {
    STREAM_SHARING
}
