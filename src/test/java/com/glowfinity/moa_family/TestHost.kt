package com.glowfinity.moa_family

import android.os.Looper
import channels.CallResult
import java.io.File
import java.security.Security
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.FamilyServer

/** What the host of the app does in tests: the keystore, the server, the UI's side of the channel. */
object TestHost {
    fun registerKeyStore() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }

    /** The family server stand-in with the shipped state on a free port. */
    fun startServer(): FamilyServer = FamilyServer(0, JSONObject(File("stubs/server/state.json").readText()))

    fun startActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Calls [method] on the app channel as the UI does and waits for the answer. */
    fun call(activity: MainActivity, method: String, arguments: Map<String, Any?>? = null): Answer {
        val answer = Answer()
        activity.messenger.invokeMethod(MainActivity.CHANNEL, method, arguments, answer)
        idleUntil { answer.done }
        return answer
    }

    class Answer : CallResult {
        @Volatile var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(code: String, message: String?, details: Any?) {
            errorCode = code
            errorMessage = message
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }

        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error($errorCode, $errorMessage)"
            else -> "success($value)"
        }
    }
}

/** Each test gets the keystore, a fresh server stand-in and a started MainActivity. */
abstract class AppTest {
    lateinit var server: FamilyServer
    lateinit var activity: MainActivity

    @Before
    fun startApp() {
        TestHost.registerKeyStore()
        server = TestHost.startServer()
        activity = TestHost.startActivity()
    }

    @After
    fun stopServer() = server.stop()

    fun configure(token: String) = TestHost.call(activity, "configure", mapOf("endpoint" to server.endpoint(), "token" to token))
}
