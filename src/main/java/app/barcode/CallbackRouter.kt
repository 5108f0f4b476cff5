/*
 * Dispatches callbacks from camera shutdown, frame analysis, scanner task listeners, a method
 * channel and WebView instance-manager messages, choosing the behaviour by the integer tag given
 * at construction and casting target to the type that tag expects. The class creates new instances
 * of itself with other tags, so one router often wraps another: tag 0 builds a tag-4 router for
 * the camera registry, and frame analysis builds a tag-6 router around the scan-success handler.
 * Every branch casts target without checking, so a tag paired with the wrong target type throws
 * ClassCastException. Only attachCompleter, analyzeFrame, onImageAvailable, reply and onSuccess
 * look at the tag; the other interface methods each assume one fixed target type.
 */
package app.barcode

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.policy.PolicyStore
import app.policy.SessionTask
import app.policy.StateJob
import callbacks.ErrorCallback
import cameraimpl.CameraRegistry
import cameraimpl.ImageListener
import cameraimpl.ImageSource
import channels.CallResult
import channels.ChannelCall
import com.glowfinity.moa_family.MainActivity
import com.glowfinity.moa_family.MoaLocationService
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import detection.DetectionSpeed
import functions.Transform
import futureutils.FutureChains
import helpers.ChannelHelpers
import helpers.KeyHandledCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import lifecycle.VoidCallback
import logging.CameraLog
import mapping.FutureMapper
import messaging.CallHandler
import messaging.MessageHandler
import messaging.ReplyHandler
import org.json.JSONException
import org.json.JSONObject
import scanner.NoCameraException
import scanner.ResultForwarder
import scanner.ScanFailureHandler
import scanner.ScanSuccessHandler
import scanner.ScannerPlugin
import scanner.ScannerSession
import support.BitmapProcessor
import support.FrameBitmaps
import support.ThreadChecks
import surface.SettableResult
import surface.SurfaceOutputHandle
import tasks.CompleteListener
import tasks.FailureListener
import tasks.SuccessListener
import tasks.TaskExecutors
import tasks.TaskImpl
import tasks.TaskResult
import webview.ChannelError
import webview.InstanceManagerApi
import webview.NewInstanceContext
import webview.ReleaseCallback
import webview.RemoveStrongRefContext

// Routes several callback interfaces to [target]; [tag] selects the behaviour.
class CallbackRouter(val tag: Int, val target: Any?) : CallbackToFutureAdapter.Resolver<Any?>, ImageListener,
    SuccessListener, FailureListener, CompleteListener, ZoomSuggestionOptions.ZoomCallback, CallHandler,
    AsyncFunction<Any?, Any?>, Transform,
    MessageHandler, ReplyHandler {

    /**
     * Called by CallbackToFutureAdapter with the completer of the future being created; the
     * returned string is only a debug label for that future. Tags 0 and 4 take part in camera
     * shutdown, tag 5 chains an existing future, and tag 12 and the default store the completer on
     * an object that completes it later.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        when (tag) {
            0 -> {
                val runtime = target as CameraRuntime
                runtime.retryScheduler.cancel()
                // isInitialized keeps shutdown from creating the lazy tracker just to tear it
                // down.
                if (runtime.rotationTracker.isInitialized()) {
                    val tracker = runtime.rotationTracker.value
                    // Disabling the listener, clearing callbacks and resetting lastRotation happen
                    // together under the tracker's lock, so other code holding that lock never
                    // sees them half done.
                    synchronized(tracker.lock) {
                        tracker.listener.disable()
                        tracker.callbacks.clear()
                        tracker.lastRotation = -1
                    }
                }
                val registry = runtime.cameraRegistry
                val deinitFuture: ListenableFuture<Any?>
                // Checking the camera map, creating the shared deinit future and clearing the map
                // all happen under one registry lock, so overlapping shutdowns end up waiting on
                // the same future.
                synchronized(registry.lock) {
                    if (registry.cameras.isEmpty()) {
                        // With no cameras left, a deinit already in progress is reused; with none
                        // in progress, shutdown continues at once with an already completed null
                        // future.
                        deinitFuture = registry.deinitFuture ?: Futures.immediateFuture(null)
                    } else {
                        var pending = registry.deinitFuture
                        if (pending == null) {
                            // getFuture calls the tag-4 branch synchronously on this thread, and
                            // the registry lock is reentrant, so registry.deinitCompleter is
                            // already set before this block releases the lock.
                            pending = CallbackToFutureAdapter.getFuture(CallbackRouter(4, registry))
                            registry.deinitFuture = pending
                        }
                        deinitFuture = pending
                        // Cameras are added to the releasing set before their release starts, and
                        // each release future reports to a tag-8 DualTargetCallback holding the
                        // registry and that camera, run on the direct executor.
                        registry.releasing.addAll(registry.cameras.values)
                        for (camera in registry.cameras.values) {
                            camera.release().addListener(DualTargetCallback(8, registry, camera), MoreExecutors.directExecutor())
                        }
                        registry.cameras.clear()
                    }
                }
                // The outer shutdown future is tied to deinit completion through a tag-1
                // DualTargetCallback that holds the runtime and this completer and runs on
                // runtime.executor.
                deinitFuture.addListener(DualTargetCallback(1, runtime, completer), runtime.executor)
                return "CameraX shutdownInternal"
            }
            4 -> {
                val registry = target as CameraRegistry
                synchronized(registry.lock) {
                    // Stored under the same lock tag 0 holds while creating this future.
                    registry.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }
            5 -> {
                val future = target as ListenableFuture<*>
                // Links the completer to the given future by passing false, that future and the
                // direct executor to FutureChains.propagate; the label includes the source
                // future's toString.
                FutureChains.propagate(false, future, completer, MoreExecutors.directExecutor())
                return "nonCancellationPropagating[$future]"
            }
            12 -> {
                val settable = target as SettableResult
                settable.completer = completer
                return "SettableFuture hashCode: ${settable.hashCode()}"
            }
            else -> {
                val output = target as SurfaceOutputHandle
                output.closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
        }
    }

    /**
     * Tag 1 forwards the frame to the wrapped router; every other tag treats target as a
     * ScannerSession and runs one frame through its barcode scanner. Each exit path closes the
     * frame, either directly or through ScannerSession.releaseFrame, or hands it to a task
     * listener that receives the frame.
     */
    fun analyzeFrame(frame: FrameProxy) {
        when (tag) {
            1 -> (target as CallbackRouter).analyzeFrame(frame)
            else -> {
                val info = frame.frameInfo
                val session = target as ScannerSession
                val image = frame.wrapped.mediaImage()
                // A frame without a media image can't be scanned and is closed at once.
                if (image == null) {
                    frame.close()
                    return
                }
                val speed = session.detectionSpeed
                val errorSink = session.errorSink
                // Only NORMAL speed is gated: a frame arriving while throttled is dropped, and the
                // first frame let through sets throttled and posts a tag-5 TaskRunnable on the
                // main looper after timeoutMillis; other speeds scan every frame.
                if (speed == DetectionSpeed.NORMAL && session.throttled) {
                    frame.close()
                    return
                }
                if (speed == DetectionSpeed.NORMAL) {
                    session.throttled = true
                    Handler(Looper.getMainLooper()).postDelayed(TaskRunnable(5, session), session.timeoutMillis)
                }
                // The same bitmapRef and released flag are passed to every release path below, so
                // all of them act on one shared state for this frame.
                val bitmapRef = Ref.ObjectRef<Bitmap?>()
                val released = AtomicBoolean(false)
                val inputImage: InputImage
                try {
                    // The intermediate bitmap is recycled in finally even when processing throws;
                    // only the processed result is kept in bitmapRef for later release.
                    if (session.processBitmap) {
                        val bitmap = FrameBitmaps.toBitmap(frame)
                        try {
                            bitmapRef.element = BitmapProcessor.process(bitmap)
                        } finally {
                            bitmap.recycle()
                        }
                        // Both paths attach the frame's rotationDegrees to the InputImage.
                        inputImage = InputImage.fromBitmap(bitmapRef.element as Bitmap, info.rotationDegrees())
                    } else {
                        inputImage = session.converter.convert(image, info.rotationDegrees())
                    }
                } catch (e: Exception) {
                    ScannerSession.releaseFrame(released, bitmapRef, frame)
                    errorSink.report(e.localizedMessage ?: e.toString())
                    return
                }
                val barcodeScanner = session.scanner
                // With no scanner, the frame is released without reporting an error.
                if (barcodeScanner == null) {
                    ScannerSession.releaseFrame(released, bitmapRef, frame)
                    return
                }
                try {
                    // Success goes through a tag-6 router to ScanSuccessHandler, failure goes to
                    // ScanFailureHandler, and cancellation releases the frame directly; all three
                    // run on TaskExecutors.MAIN, and the cast to TaskImpl gives access to
                    // addCanceledListener.
                    val task = barcodeScanner.process(inputImage)
                    val successHandler = ScanSuccessHandler(session, frame, inputImage, released, bitmapRef)
                    val successRouter = CallbackRouter(6, successHandler)
                    val taskImpl = task as TaskImpl
                    val executor = TaskExecutors.MAIN
                    taskImpl.addSuccessListener(executor, successRouter)
                    taskImpl.addFailureListener(executor, ScanFailureHandler(session, released, bitmapRef, frame))
                    taskImpl.addCanceledListener(executor) { ScannerSession.releaseFrame(released, bitmapRef, frame) }
                } catch (e: Exception) {
                    // An exception from process or while attaching listeners is handled the same
                    // way as a conversion failure.
                    ScannerSession.releaseFrame(released, bitmapRef, frame)
                    errorSink.report(e.localizedMessage ?: e.toString())
                }
            }
        }
    }

    /**
     * Tag 2 counts the image under the reader's lock before handing the source on. Any other tag
     * discards what is available: it acquires the latest image, logs, and closes it at once, and
     * an IllegalStateException from acquiring is swallowed so the listener doesn't throw.
     */
    override fun onImageAvailable(source: ImageSource) {
        when (tag) {
            2 -> {
                val reader = target as CountingImageReader
                synchronized(reader.lock) {
                    reader.imageCount++
                }
                reader.handleImage(source)
            }
            else -> {
                try {
                    val image = source.acquireLatestImage()
                    CameraLog.debug(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = ${image == null}"
                    )
                    if (image != null) {
                        ThreadChecks.check()
                        CameraLog.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                        image.close()
                    }
                } catch (e: IllegalStateException) {
                }
            }
        }
    }

    /**
     * Dispatches on the method name taken from call.payload; a null or unmatched name falls
     * through to notImplemented, since every matched branch returns. requestLocation is the only
     * branch that stores result instead of answering it.
     */
    override fun onCall(call: ChannelCall, result: CallResult) {
        val activity = target as MainActivity
        val method = call.payload as String?
        if (method != null) {
            when (method) {
                "status" -> {
                    // Copies each key of the stored JSON status into a LinkedHashMap, keeping the
                    // order in which keys() returns them.
                    val status = PolicyStore(activity, 2).status
                    val map = LinkedHashMap<Any?, Any?>()
                    for (key in status.keys()) {
                        map.put(key, status.get(key))
                    }
                    result.success(map)
                    return
                }
                "configure" -> {
                    // configure, sync, restore and logout are passed with result to
                    // MainActivity.runInBackground; sync and restore differ only in the StateJob
                    // flag, 1 versus 0, and configure and logout give call and activity to
                    // SessionTask in opposite order.
                    MainActivity.runInBackground(result, SessionTask(call, activity))
                    return
                }
                "sync" -> {
                    MainActivity.runInBackground(result, StateJob(activity, 1))
                    return
                }
                "restore" -> {
                    MainActivity.runInBackground(result, StateJob(activity, 0))
                    return
                }
                "logout" -> {
                    MainActivity.runInBackground(result, SessionTask(activity, call))
                    return
                }
                "requestLocation" -> {
                    // result is not answered here; it is kept in pendingLocationResult while
                    // permissions are requested with code 401, and POST_NOTIFICATIONS is only
                    // added on API 33 (Tiramisu) and later, where that permission exists.
                    activity.pendingLocationResult = result
                    val list = mutableListOf(
                        "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        list.add("android.permission.POST_NOTIFICATIONS")
                    }
                    activity.requestPermissions(list.toTypedArray(), 401)
                    return
                }
                "backgroundLocation" -> {
                    // The settings branches open a system screen and answer success right away
                    // without waiting for the user; backgroundLocation and usageSettings point the
                    // screen at this app through a package: URI.
                    activity.startActivity(
                        Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                    result.success(null)
                    return
                }
                "accessibilitySettings" -> {
                    activity.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
                    result.success(null)
                    return
                }
                "usageSettings" -> {
                    activity.startActivity(
                        Intent(
                            "android.settings.USAGE_ACCESS_SETTINGS",
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                    result.success(null)
                    return
                }
                "startLocation" -> {
                    val session = PolicyStore(activity, 1).session
                    // Starting location needs a stored config with role "child" and coarse
                    // location granted. A missing config gives the same error as a wrong role.
                    if (session?.optString("role") == "child" &&
                        activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // With device location turned off, the reply uses the same "permission"
                        // error code as a missing role or permission, with a different message.
                        if (!activity.getSystemService(LocationManager::class.java).isLocationEnabled) {
                            result.error("permission", "휴대폰 설정에서 위치 기능을 켜 주세요.", null)
                            return
                        }
                        activity.startForegroundService(Intent(activity, MoaLocationService::class.java))
                        result.success(null)
                        return
                    }
                    result.error("permission", "자녀 연결과 위치 권한을 먼저 확인해 주세요.", null)
                    return
                }
            }
        }
        result.notImplemented()
    }

    /**
     * Handles a release request whose first list element is the Long instance identifier. The
     * reply is [null] on success, or a three-item list: code, message and details for a
     * ChannelError, or else class name, toString, and cause plus stack trace for any other
     * Throwable.
     */
    override fun onMessage(message: Any?, reply: ChannelCall) {
        val api = target as InstanceManagerApi
        val list = message as List<Any?>
        val identifier = list[0] as Long
        var answer: List<Any?>
        try {
            api.registrar.store.release(identifier, ReleaseCallback(api))
            answer = listOf(null)
        } catch (e: Throwable) {
            if (e is ChannelError) {
                answer = listOf(e.code, e.errorMessage, e.details)
            } else {
                answer = listOf(
                    e.javaClass.simpleName,
                    e.toString(),
                    "Cause: ${e.cause}, " + "Stacktrace: ${Log.getStackTraceString(e)}"
                )
            }
        }
        reply.reply(answer)
    }

    /**
     * Receives the answer to an outgoing channel message. Tag 18 passes a "handled" flag on to the
     * KeyHandledCallback inside the wrapped router; the other tags treat a list reply of two or
     * more items as an error of code, message and details, and a non-list reply as an unreachable
     * channel.
     */
    override fun reply(answer: Any?) {
        when (tag) {
            18 -> {
                val router = target as CallbackRouter
                var handled = false
                if (answer != null) {
                    try {
                        // getBoolean throws JSONException when the key is missing or not a
                        // boolean; that is logged, and handled stays false, as it does for a null
                        // answer.
                        handled = (answer as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (router.target as KeyHandledCallback).onHandled(handled)
            }
            21 -> {
                // Both the error-list case and the non-list case only log the identifier; no
                // callback is invoked here.
                val identifier = (target as RemoveStrongRefContext).identifier
                if (answer is List<*>) {
                    if (answer.size > 1) {
                        val code = answer[0] as String
                        val message = answer[1] as String
                        val details = answer[2] as String?
                        Result.failure<Unit>(ChannelError(code, message, details))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else {
                    Result.failure<Unit>(
                        ChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier"
                    )
                }
            }
            22 -> {
                // Tags 22 to 27 and the default branch share this shape and differ only in the
                // type name used for the error and the channel: a list reply of two or more items
                // becomes a ChannelError, and a non-list reply becomes a "channel-error" with
                // empty details.
                val callback = (target as NewInstanceContext).callback
                if (answer is List<*>) {
                    if (answer.size > 1) {
                        val code = answer[0] as String
                        val message = answer[1] as String
                        val details = answer[2] as String?
                        ChannelHelpers.failWithError(ChannelError(code, message, details), "AndroidMessage", callback)
                    }
                } else {
                    ChannelHelpers.failWithChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                        "", "AndroidMessage", callback
                    )
                }
            }
            23 -> {
                val callback = (target as NewInstanceContext).callback
                if (answer is List<*>) {
                    if (answer.size > 1) {
                        val code = answer[0] as String
                        val message = answer[1] as String
                        val details = answer[2] as String?
                        ChannelHelpers.failWithError(ChannelError(code, message, details), "Certificate", callback)
                    }
                } else {
                    ChannelHelpers.failWithChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                        "", "Certificate", callback
                    )
                }
            }
            24 -> {
                val callback = (target as NewInstanceContext).callback
                if (answer is List<*>) {
                    if (answer.size > 1) {
                        val code = answer[0] as String
                        val message = answer[1] as String
                        val details = answer[2] as String?
                        ChannelHelpers.failWithError(ChannelError(code, message, details), "ClientCertRequest", callback)
                    }
                } else {
                    ChannelHelpers.failWithChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
                        "", "ClientCertRequest", callback
                    )
                }
            }
            25 -> {
                val callback = (target as NewInstanceContext).callback
                if (answer is List<*>) {
                    if (answer.size > 1) {
                        val code = answer[0] as String
                        val message = answer[1] as String
                        val details = answer[2] as String?
                        ChannelHelpers.failWithError(ChannelError(code, message, details), "ConsoleMessage", callback)
                    }
                } else {
                    ChannelHelpers.failWithChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
                        "", "ConsoleMessage", callback
                    )
                }
            }
            26 -> {
                val callback = (target as NewInstanceContext).callback
                if (answer is List<*>) {
                    if (answer.size > 1) {
                        val code = answer[0] as String
                        val message = answer[1] as String
                        val details = answer[2] as String?
                        ChannelHelpers.failWithError(ChannelError(code, message, details), "CookieManager", callback)
                    }
                } else {
                    ChannelHelpers.failWithChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
                        "", "CookieManager", callback
                    )
                }
            }
            27 -> {
                val callback = (target as NewInstanceContext).callback
                if (answer is List<*>) {
                    if (answer.size > 1) {
                        val code = answer[0] as String
                        val message = answer[1] as String
                        val details = answer[2] as String?
                        ChannelHelpers.failWithError(ChannelError(code, message, details), "CustomViewCallback", callback)
                    }
                } else {
                    ChannelHelpers.failWithChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.",
                        "", "CustomViewCallback", callback
                    )
                }
            }
            else -> {
                // Any tag not matched above, including unexpected ones, is handled as
                // FileChooserParams.
                val callback = (target as NewInstanceContext).callback
                if (answer is List<*>) {
                    if (answer.size > 1) {
                        val code = answer[0] as String
                        val message = answer[1] as String
                        val details = answer[2] as String?
                        ChannelHelpers.failWithError(ChannelError(code, message, details), "FileChooserParams", callback)
                    }
                } else {
                    ChannelHelpers.failWithChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.",
                        "", "FileChooserParams", callback
                    )
                }
            }
        }
    }

    /**
     * Ignores the task result and closes the scanner held as target.
     */
    override fun onComplete(task: TaskResult) {
        val scanner = target as BarcodeScanner
        scanner.close()
    }

    /**
     * Ignores the tag and returns whatever FutureMapper.map produces, cast to a future.
     */
    override fun apply(input: Any?): ListenableFuture<Any?> = (target as FutureMapper).map(input) as ListenableFuture<Any?>

    /**
     * The result is cast to Void?, so a non-null return from call throws ClassCastException.
     */
    override fun applyFunction(input: Any?): Any? = (target as VoidCallback).call(input) as Void?

    override fun onSuccess(result: Any?) {
        // Tag 6 is the scan-success router built in analyzeFrame; every other tag forwards to a
        // ResultForwarder.
        when (tag) {
            6 -> (target as ScanSuccessHandler).handle(result)
            else -> (target as ResultForwarder).handle(result)
        }
    }

    override fun onFailure(e: Exception) {
        val callback = target as ErrorCallback
        // Falls back to toString when the exception has no localized message.
        callback.onError(e.localizedMessage ?: e.toString())
    }

    /**
     * Returns true whenever the session has a camera, even when cameraControl() is null and no
     * zoom is applied, and false only when there is no camera; a null plugin.session makes !!
     * throw NullPointerException, which the catch does not cover.
     */
    override fun setZoom(zoomRatio: Float): Boolean {
        val plugin = target as ScannerPlugin
        try {
            val session = plugin.session!!
            val camera = session.camera
            if (camera == null) {
                throw NoCameraException()
            } else {
                val control = camera.cameraControl()
                if (control != null) {
                    control.setZoomRatio(zoomRatio)
                }
                return true
            }
        } catch (e: NoCameraException) {
            return false
        }
    }

}
