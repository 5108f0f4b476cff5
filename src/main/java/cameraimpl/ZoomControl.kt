package cameraimpl

fun interface ZoomControl {
    fun setZoomRatio(ratio: Float)
}
