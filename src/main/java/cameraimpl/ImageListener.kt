package cameraimpl

fun interface ImageListener {
    fun onImageAvailable(source: ImageSource)
}
