package com.glowfinity.moa_family

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.view.KeyEvent
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Key events, the guard service and location sharing on a child device. */
@RunWith(RobolectricTestRunner::class)
class ChildDeviceTest : AppTest() {
    @Before
    fun signInChild() {
        configure("child-token")
    }

    private val usedMillis get() = activity.getSharedPreferences("moa_device", 0).getLong("usedMillis", 0)

    private fun connectGuard(usageAccess: Boolean): MoaGuardService {
        val mode = if (usageAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        shadowOf(activity.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, mode)
        val service = Robolectric.buildService(MoaGuardService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    private fun foreground(packageName: String, type: Int = UsageEvents.Event.ACTIVITY_RESUMED) {
        shadowOf(activity.getSystemService(UsageStatsManager::class.java))
            .addEvent(packageName, System.currentTimeMillis(), type)
    }

    /** Lets [realMillis] pass on the wall clock, so events fall inside the tick's window, then runs [seconds] ticks. */
    private fun tick(seconds: Long = 1, realMillis: Long = 5) {
        Thread.sleep(realMillis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    @Test
    fun keyEventsGoToTheUiAndUnhandledOnesToTheActivity() {
        val sent = ArrayList<Any?>()
        var handled = true
        activity.messenger.dart = messaging.Messenger.DartSide { channel, message, reply ->
            sent += channel to (message as JSONObject).getString("type")
            reply.reply(JSONObject().put("handled", handled))
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(listOf("flutter/keyevent" to "keydown", "flutter/keyevent" to "keyup"), sent)
        assertFalse(activity.isFinishing)
        handled = false
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun guardCountsUsageSendsLockedAppHomeAndSyncs() {
        val service = connectGuard(usageAccess = true)
        foreground("com.example.game")
        tick(realMillis = 300)
        assertTrue(usedMillis in 300..2_000)
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        foreground("com.example.video")
        tick()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        tick(13)
        TestHost.idleUntil { server.tokens.getJSONObject("child-token").has("reportedApps") }
        service.onDestroy()
        val ticks = service.tickCount
        tick(3)
        assertEquals(ticks, service.tickCount)
    }

    @Test
    fun usageCountsOnlyListedUnlockedAppsWhileInteractive() {
        connectGuard(usageAccess = true)
        foreground("com.other.app")
        tick(realMillis = 100)
        foreground("com.example.video")
        tick(realMillis = 100)
        assertEquals(0, usedMillis)
        foreground("com.example.game")
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        tick(realMillis = 100)
        assertEquals(0, usedMillis)
    }

    @Test
    fun tickerRestartsOnAClockThatWentBack() {
        val service = connectGuard(usageAccess = true)
        val meter = service.usageMeter
        meter.currentApp = "com.example.game"
        meter.lastTimestamp = System.currentTimeMillis() + 60_000
        tick(realMillis = 100)
        assertEquals(0, usedMillis)
        assertNull(meter.currentApp)
        assertTrue(meter.lastTimestamp <= System.currentTimeMillis())
    }

    @Test
    fun withoutUsageAccessNothingIsCountedButLimitsHold() {
        val service = connectGuard(usageAccess = false)
        service.usageMeter.currentApp = "com.example.video"
        foreground("com.example.game")
        tick(2, realMillis = 100)
        assertEquals(0, usedMillis)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun locationServiceRunsInForegroundAndPostsEachFix() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildService(MoaLocationService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).lastForegroundNotification != null)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 37.5
            longitude = 127.0
            accuracy = 12f
            time = 1_000
        }
        val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))
        locationManager.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        TestHost.idleUntil { server.tokens.getJSONObject("child-token").has("locations") }
        val posted = server.tokens.getJSONObject("child-token").getJSONArray("locations").getJSONObject(0)
        assertEquals(37.5, posted.getDouble("latitude"), 0.0)
        assertEquals(1_000, posted.getLong("time"))
        controller.destroy()
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
