package com.glowfinity.moa_family

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import com.glowfinity.moa_family.TestHost.call
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app channel as the UI calls it, against the family server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppChannelTest : AppTest() {
    @Test
    fun statusReportsEveryField() {
        val status = call(activity, "status").value as Map<*, *>
        assertEquals(
            listOf("usageAccess", "protection", "location", "preciseLocation", "backgroundLocation", "selectionCount", "monitoring", "message"),
            status.keys.toList()
        )
        assertEquals(false, status["location"])
    }

    @Test
    fun childSignInStoresSessionAndPolicyThenRestores() {
        assertNull(call(activity, "restore").value)
        assertEquals("success(null)", configure("child-token").toString())
        val session = JSONObject(call(activity, "restore").value as String)
        assertEquals("child", session.getString("role"))
        assertEquals("family-1", session.getString("familyId"))
        // Stored encrypted: the token is not readable in the preferences file.
        val stored = activity.getSharedPreferences("moa_secure", 0).getString("session", "")!!
        assertFalse(stored.contains("child-token"))
        assertTrue(activity.getSharedPreferences("moa_device", 0).getString("policy", "")!!.contains("device-1"))
    }

    @Test
    fun signInErrors() {
        assertEquals("서버 주소가 없어요.", call(activity, "configure", mapOf("token" to "x")).errorMessage)
        assertEquals("세션이 없어요.", call(activity, "configure", mapOf("endpoint" to server.endpoint())).errorMessage)
        assertEquals("세션이 만료됐어요. 다시 연결해 주세요.", configure("no-such-token").errorMessage)
        configure("child-token")
        assertEquals("연결된 가족의 보호자 인증이 필요해요.", configure("other-family-token").errorMessage)
        assertEquals("child", JSONObject(call(activity, "restore").value as String).getString("role"))
    }

    @Test
    fun parentSignInClearsDeviceData() {
        configure("child-token")
        assertEquals("success(null)", configure("parent-token").toString())
        assertNull(activity.getSharedPreferences("moa_device", 0).getString("policy", null))
    }

    @Test
    fun childSyncReportsUsageAndKeepsMessage() {
        configure("child-token")
        activity.getSharedPreferences("moa_device", 0).edit().putLong("usedMillis", 90_000).commit()
        val state = JSONObject(call(activity, "sync").value as String)
        assertEquals(90, state.getJSONObject("policy").getLong("usedTotal"))
        assertEquals(90, server.tokens.getJSONObject("child-token").getJSONObject("policy").getLong("usedTotal"))
        assertTrue(server.tokens.getJSONObject("child-token").has("reportedApps"))
        assertEquals("오늘도 즐겁게 사용해요.", (call(activity, "status").value as Map<*, *>)["message"])
    }

    @Test
    fun logoutEndsSessionOnServerAndDevice() {
        configure("child-token")
        assertEquals("보호자 허락 코드가 맞지 않아요.", call(activity, "logout", mapOf("permit" to "0000")).errorMessage)
        assertEquals("success(null)", call(activity, "logout", mapOf("permit" to "1234")).toString())
        assertFalse(server.tokens.has("child-token"))
        assertNull(call(activity, "restore").value)
    }

    @Test
    fun expiredLogoutClearsParentButNotChild() {
        configure("child-token")
        server.tokens.remove("child-token")
        assertEquals("세션이 만료됐어요. 다시 연결해 주세요.", call(activity, "logout").errorMessage)
        assertTrue(call(activity, "restore").value != null)

        configure("parent-token")
        server.tokens.remove("parent-token")
        assertEquals("success(null)", call(activity, "logout").toString())
        assertNull(call(activity, "restore").value)
    }

    @Test
    fun requestLocationAnswersWithThePermissionResult() {
        val answer = TestHost.Answer()
        activity.messenger.invokeMethod(MainActivity.CHANNEL, "requestLocation", null, answer)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(401, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertFalse(answer.done)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(401, request.requestedPermissions, intArrayOf(0, 0, 0))
        assertEquals(true, answer.value)
        assertNull(activity.pendingLocationResult)
    }

    @Test
    fun settingsShortcutsStartTheirScreens() {
        for ((method, action) in listOf(
            "backgroundLocation" to "android.settings.APPLICATION_DETAILS_SETTINGS",
            "accessibilitySettings" to "android.settings.ACCESSIBILITY_SETTINGS",
            "usageSettings" to "android.settings.USAGE_ACCESS_SETTINGS"
        )) {
            assertEquals("success(null)", call(activity, method).toString())
            assertEquals(action, shadowOf(activity).nextStartedActivity.action)
        }
    }

    @Test
    fun startLocationNeedsChildPermissionAndLocation() {
        assertEquals("자녀 연결과 위치 권한을 먼저 확인해 주세요.", call(activity, "startLocation").errorMessage)
        configure("child-token")
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = activity.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setLocationEnabled(false)
        assertEquals("휴대폰 설정에서 위치 기능을 켜 주세요.", call(activity, "startLocation").errorMessage)
        shadowOf(locationManager).setLocationEnabled(true)
        assertEquals("success(null)", call(activity, "startLocation").toString())
        val started: Intent = shadowOf(activity).nextStartedService
        assertEquals(MoaLocationService::class.java.name, started.component!!.className)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call(activity, "noSuchMethod").notImplemented)
    }
}
