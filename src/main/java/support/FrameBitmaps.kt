package support

import android.graphics.Bitmap
import app.barcode.FrameProxy

object FrameBitmaps {
    /** A new copy of the frame's pixels. */
    fun toBitmap(frame: FrameProxy): Bitmap =
        (frame.wrapped.mediaImage() as Bitmap).copy(Bitmap.Config.ARGB_8888, true)
}
