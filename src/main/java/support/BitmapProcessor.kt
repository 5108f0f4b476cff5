package support

import android.graphics.Bitmap

object BitmapProcessor {
    /** A new copy with the colours inverted, so light codes on dark ground can be read. */
    fun process(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            pixels[i] = pixels[i] xor 0x00FFFFFF
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
