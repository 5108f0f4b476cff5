package com.glowfinity.moa_family

import android.graphics.BitmapFactory
import detection.DetectionSpeed
import device.PictureCamera
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scanner.ResultForwarder
import scanner.ScannerPlugin

/**
 * The README's example, left out of the plain test run. It plays the UI: sends each call of
 * -Dcalls ("method {json arguments}; ...") on the app channel and prints the answer, answering a
 * permission request as a user who grants it; then scans the picture files of -Dpictures.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        TestHost.registerKeyStore()
        val activity = TestHost.startActivity()
        for (call in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = call.substringBefore(" ")
            val arguments = call.substringAfter(" ", "").takeIf { it.isNotBlank() }?.let { JSONObject(it) }
            val answer = TestHost.Answer()
            activity.messenger.invokeMethod(MainActivity.CHANNEL, method, arguments, answer)
            if (method == "requestLocation") {
                val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
                shadowOf(activity.application).grantPermissions(*asked)
                activity.onRequestPermissionsResult(401, asked, IntArray(asked.size))
            }
            TestHost.idleUntil { answer.done }
            println("$method -> $answer")
        }
        val pictures = System.getProperty("pictures", "").split(",").filter { it.isNotBlank() }.map { BitmapFactory.decodeFile(it) }
        if (pictures.isEmpty()) return
        val plugin = ScannerPlugin(activity)
        for (picture in pictures) {
            var done = false
            plugin.analyzeImage(picture, ResultForwarder { println("still image -> $it"); done = true }) { println("still image error -> $it"); done = true }
            TestHost.idleUntil { done }
        }
        val camera = PictureCamera(pictures)
        plugin.start(camera, DetectionSpeed.UNRESTRICTED, 0, false, { println("live scan -> $it") }) { println("live scan error -> $it") }
        while (true) {
            val closed = camera.closedFrames
            if (!camera.capture()) break
            TestHost.idleUntil { camera.closedFrames > closed }
        }
        println("camera zoom ratio -> ${camera.zoomRatio}")
        val stopped = plugin.stop()
        TestHost.idleUntil { stopped.isDone }
        println("stopped -> cameras released")
    }
}
