package support

import android.os.Looper

object ThreadChecks {
    /** Throws IllegalStateException off the main thread. */
    fun check() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}
