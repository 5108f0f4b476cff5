package detection

/** NORMAL scans one frame per timeout; UNRESTRICTED scans every frame. */
enum class DetectionSpeed {
    NORMAL,
    UNRESTRICTED
}
