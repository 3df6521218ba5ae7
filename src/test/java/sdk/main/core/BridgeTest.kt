/*
 * Robolectric tests that drive the React Native bridge module through a Host and read back the
 * stored event file. They check init and event contents, trimming of the store, user and phone
 * rules, persistence of the device id, crash reporting, and logging around sessions. host.stored()
 * parses stored lines in order, and names() takes their "name" fields.
 */
package sdk.main.core

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val host = Host()
    private val module = host.module
    private var answer: Any? = null

    private fun names() = host.stored().map { it.getString("name") }

    @Test
    fun initStartsTheCoreAndEventsAreStoredWithTheirContext() {
        // The bridge answers through callbacks. answer holds the last value delivered.
        module.isInitialized { answer = it }
        assertEquals(false, answer)
        assertEquals("Success", host.init("appKey", "42", "authKey", "a"))
        module.isInitialized { answer = it }
        assertEquals(true, answer)

        // Latitude is set after the purchase, so only the later refund carries a location. This
        // matches putOpt skipping the null coordinates.
        module.event(JavaOnlyArray("purchase", JavaOnlyMap.of("price", 12.5, "currency", "EUR")))
        module.setLatitude(35.7)
        module.setLongitude(51.4)
        module.event(JavaOnlyArray("refund"))
        module.recordNavigation("Cart", JavaOnlyMap.of("items", 2))

        val (purchase, refund, navigation) = host.stored()
        // Properties keep the order of the bridge map.
        assertEquals("{\"price\":12.5,\"currency\":\"EUR\"}", purchase.getJSONObject("properties").toString())
        module.getDeviceId { answer = it[0] }
        assertEquals(answer, purchase.getString("deviceId"))
        assertTrue(purchase.getLong("time") > 0)
        assertFalse(purchase.has("latitude"))
        assertEquals("refund", refund.getString("name"))
        assertEquals(35.7, refund.getDouble("latitude"), 0.0)
        assertEquals(51.4, refund.getDouble("longitude"), 0.0)
        // The navigation's "screen" is appended after its data by recordNavigation.
        assertEquals("{\"items\":2,\"screen\":\"Cart\"}", navigation.getJSONObject("properties").toString())
    }

    @Test
    fun theStoreKeepsWithinItsSizeDroppingTheOldest() {
        // A 1.0 cap gives 1024 bytes, so twenty events cannot all fit. The test checks that some
        // older events were dropped, that the newest is kept, and that the file stays within the
        // cap.
        host.init("appKey", "42", "sdkLocalStorageMaxFileSize", 1.0)
        repeat(20) { module.event(JavaOnlyArray("event$it")) }
        assertTrue(names().size in 2..19)
        assertEquals("event19", names().last())
        assertTrue(File(host.app.filesDir, "intrack_events.jsonl").length() <= 1024)
    }

    @Test
    fun loginProfileAndLogoutFollowTheUserAndTheStandardPhoneRule() {
        host.init("appKey", "42")
        // This phone is standard, so the login is stored. It has no userId, so the id stays null.
        module.recordLogin(JavaOnlyMap.of("phone", "+989121234567"))
        module.getUserId { answer = it[0] }
        assertEquals(null, answer)
        module.recordLogin(JavaOnlyMap.of("userId", "7"))
        module.getUserId { answer = it[0] }
        assertEquals("7", answer)
        module.updateProfile(JavaOnlyMap.of("name", "Sara"))
        // "09121234567" lacks the plus, so this profile update is refused and missing from the
        // names below.
        module.updateProfile(JavaOnlyMap.of("phone", "09121234567"))
        module.recordLogout()
        module.getUserId { answer = it[0] }
        assertEquals(null, answer)
        // The refused profile is the only call missing. The "Sara" profile at index 2 carries user
        // id "7".
        assertEquals(listOf("login", "login", "profile", "logout"), names())
        assertEquals("7", host.stored()[2].getString("userId"))

        // The same phone must be accepted once nonStandardPhoneValidation is set through init.
        Host().apply { init("appKey", "42", "nonStandardPhoneValidation", true) }
            .module.updateProfile(JavaOnlyMap.of("phone", "09121234567"))
        assertEquals("profile", names().last())
    }

    @Test
    fun theDeviceIdStaysTheSameAcrossCallsAndRestarts() {
        host.init("appKey", "42")
        module.getDeviceId { answer = it[0] }
        val first = answer
        module.getDeviceId { answer = it[0] }
        assertEquals(first, answer)
        // A new host reads the id persisted in SharedPreferences instead of generating another.
        Host().apply { init("appKey", "42") }.module.getDeviceId { answer = it[0] }
        assertEquals(first, answer)
    }

    @Test
    fun exceptionsAreRecordedOnlyWithCrashReporting() {
        host.init("appKey", "42", "enableCrashReporting", true)
        // JSException.toString gives "TypeError: x is undefined", and its printStackTrace puts the
        // JS stack into the stored "stack".
        module.logJSException("TypeError", "x is undefined", "at foo (app.js:1)")
        // The array's second element becomes "handled", and the message becomes a
        // java.lang.Exception.
        module.logException(JavaOnlyArray("boom", false))
        val (js, native) = host.stored().map { it.getJSONObject("properties") }
        assertEquals("TypeError: x is undefined", js.getString("error"))
        assertTrue(js.getString("stack").contains("at foo (app.js:1)"))
        assertEquals("java.lang.Exception: boom", native.getString("error"))
        assertEquals(false, native.getBoolean("handled"))

        // Without enableCrashReporting, nothing new is recorded, so the count stays at two.
        Host().apply { init("appKey", "42") }.module.logJSException("TypeError", "x", "at foo")
        assertEquals(2, names().size)
    }

    @Test
    fun logsOnlyWhileLoggingIsEnabledAndTheSessionRunsWithOrWithoutAnActivity() {
        host.init("appKey", "42")
        module.start()
        // The first start is not logged under this tag, because logging is still off.
        assertTrue(ShadowLog.getLogsForTag("InTrackRNPlugin").isEmpty())
        module.setLoggingEnabled(JavaOnlyArray(true))
        module.isLoggingEnabled { answer = it }
        assertEquals(true, answer)
        module.start()
        // With logging on, the start before any activity resumes yields exactly one warning under
        // this tag.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("InTrackRNPlugin").single().type)
        module.stop()
        host.context.onHostResume(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        module.start()
        module.stop()
        module.setLoggingEnabled(JavaOnlyArray(false))
        // Each start and stop is recorded whether or not logging was on or an activity had
        // resumed.
        assertEquals(listOf("session_start", "session_start", "session_end", "session_start", "session_end"), names())
    }
}
