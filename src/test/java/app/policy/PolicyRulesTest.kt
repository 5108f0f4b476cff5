package app.policy

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The policy rules that sign-in, sync, the guard and usage counting rest on. */
@RunWith(RobolectricTestRunner::class)
class PolicyRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = PolicyStore(context, 0)
    private val usedMillis get() = context.getSharedPreferences("moa_device", 0).getLong("usedMillis", 0)

    private fun policy(device: String = "d1", issuedAt: Long = 10, usedTotal: Long = 0, vararg changes: Pair<String, Any>) =
        JSONObject(
            """{"deviceId":"$device","issuedAt":$issuedAt,"usedTotal":$usedTotal,"entitlement":60,"expiresAt":${Long.MAX_VALUE},
            "locked":false,"quizActive":false,"apps":[{"id":"game","allowed":true},{"id":"video","allowed":false}]}"""
        ).apply { changes.forEach { (key, value) -> put(key, value) } }

    @Test
    fun applyPolicyRefusesOlderAndMergesUsedTime() {
        store.applyPolicy(policy(issuedAt = 10, usedTotal = 5))
        store.applyPolicy(policy(issuedAt = 9, usedTotal = 50))
        assertEquals(10, store.policy.getLong("issuedAt"))
        context.getSharedPreferences("moa_device", 0).edit().putLong("usedMillis", 20_000).commit()
        store.applyPolicy(policy(issuedAt = 10, usedTotal = 7))
        assertEquals(20_000, usedMillis)
        store.applyPolicy(policy(issuedAt = 11, usedTotal = 30))
        assertEquals(30_000, usedMillis)
        store.applyPolicy(policy(device = "d2", issuedAt = 1, usedTotal = 3))
        assertEquals(3_000, usedMillis)
    }

    @Test
    fun isAppLockedForEachReason() {
        store.applyPolicy(policy())
        assertFalse(store.isAppLocked("game"))
        assertFalse(store.isAppLocked("unlisted"))
        assertTrue(store.isAppLocked("video"))
        for (reason in listOf("locked" to true, "quizActive" to true, "expiresAt" to 0L, "usedTotal" to 60L)) {
            store.applyPolicy(policy(device = reason.first, changes = arrayOf(reason)))
            assertTrue(reason.first, store.isAppLocked("game"))
        }
    }
}
