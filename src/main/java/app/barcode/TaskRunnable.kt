package app.barcode

import scanner.ScannerSession

/** A delayed task; tag 5 ends a NORMAL-speed session's throttling. */
class TaskRunnable(val tag: Int, val target: Any?) : Runnable {
    override fun run() {
        when (tag) {
            5 -> (target as ScannerSession).throttled = false
        }
    }
}
