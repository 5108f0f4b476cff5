package com.glowfinity.moa_family

import app.barcode.CallbackRouter
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import futureutils.FutureChains
import lifecycle.VoidCallback
import mapping.FutureMapper
import messaging.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import surface.SettableResult
import surface.SurfaceOutputHandle
import webview.ChannelError

/** The web-view instance manager over MainActivity's messenger, and the futures. */
@RunWith(RobolectricTestRunner::class)
class WebViewAndFuturesTest {
    private val prefix = "dev.flutter.pigeon.webview_flutter_android"
    private val activity = TestHost.startActivity()
    private val sentToDart = ArrayList<Pair<String, Any?>>()

    /** Plays the UI: records each message and answers [reply], or throws it when it is a Throwable. */
    private fun dartReplies(reply: Any?) {
        activity.messenger.dart = Messenger.DartSide { channel, message, replyHandler ->
            sentToDart += channel to message
            if (reply is Throwable) throw reply
            replyHandler.reply(reply)
        }
    }

    private fun release(identifier: Long): Any? {
        var answer: Any? = "none"
        activity.messenger.post("$prefix.PigeonInternalInstanceManager.removeStrongReference", listOf(identifier)) { answer = it }
        return answer
    }

    @Test
    fun removeStrongReferenceReleasesTheInstanceAndAnswers() {
        dartReplies(listOf(null))
        val identifier = activity.instanceManager.registrar.store.add(Any())
        assertEquals(listOf(null), release(identifier))
        assertEquals(listOf("$prefix.PigeonInternalInstanceManager.removeStrongReference" to listOf(identifier)), sentToDart)
        // Released already: the error is encoded as class name, text and cause with stack trace.
        val error = release(identifier) as List<*>
        assertEquals("IllegalArgumentException", error[0])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: "))
        dartReplies(ChannelError("busy", "try later", "details"))
        assertEquals(listOf("busy", "try later", "details"), release(activity.instanceManager.registrar.store.add(Any())))
    }

    @Test
    fun replyFailuresReachTheCallbackOrTheLog() {
        val failures = ArrayList<Throwable>()
        val api = activity.instanceManager
        dartReplies(listOf("bad", "rejected", null))
        api.newInstance("Certificate", Any()) { failures += it.exceptionOrNull()!! }
        assertEquals("$prefix.Certificate.pigeon_newInstance", sentToDart.last().first)
        assertEquals("bad", (failures.single() as ChannelError).code)
        dartReplies(listOf(null))
        api.newInstance("ConsoleMessage", Any()) { failures += it.exceptionOrNull()!! }
        assertEquals(1, failures.size)
        activity.messenger.dart = null
        api.newInstance("FileChooserParams", Any()) { failures += it.exceptionOrNull()!! }
        assertEquals("channel-error", (failures.last() as ChannelError).code)
        assertTrue(failures.last().message!!.contains("FileChooserParams.pigeon_newInstance"))
        api.removeStrongReference(7)
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").any { it.msg.endsWith("identifier: 7") })
    }

    @Test
    fun futuresCompleteAndTransformsHandOn() {
        val settable = SettableResult()
        assertFalse(settable.future.isDone)
        settable.set("value")
        assertEquals("value", settable.future.get())

        val output = SurfaceOutputHandle()
        output.close()
        output.close()
        assertTrue(output.closeFuture.isDone)

        assertEquals(6, CallbackRouter(3, FutureMapper { Futures.immediateFuture((it as Int) + 1) }).apply(5).get())
        assertNull(CallbackRouter(3, VoidCallback { null }).applyFunction("x"))
        assertThrows(ClassCastException::class.java) { CallbackRouter(3, VoidCallback { "not void" }).applyFunction("x") }
    }

    @Test
    fun propagatePassesValueErrorAndCancellation() {
        for (outcome in listOf<(SettableResult) -> Unit>({ it.set(1) }, { it.completer.setException(IllegalStateException("e")) }, { it.future.cancel(false) })) {
            val source = SettableResult()
            val target = SettableResult()
            FutureChains.propagate(false, source.future, target.completer, MoreExecutors.directExecutor())
            outcome(source)
            val expected = runCatching { source.future.get() }
            val actual = runCatching { target.future.get() }
            assertEquals(source.future.isCancelled, target.future.isCancelled)
            assertEquals(expected.getOrNull(), actual.getOrNull())
            assertEquals(expected.exceptionOrNull()?.cause?.message, actual.exceptionOrNull()?.cause?.message)
        }
    }
}
