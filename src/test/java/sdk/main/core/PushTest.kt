/*
 * Tests push handling through the React Native module. Incoming data becomes a notification, or a
 * JS event when secure, and a tap is reproduced by launching the notification's saved intent.
 * Tokens are checked in the events file that Host.stored reads. Setup registers FragmentActivity
 * for MAIN/LAUNCHER, initialises without in-app messaging, resumes an activity and starts the
 * notification service.
 */
package sdk.main.core

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import ir.beltetra.android.sdk.InTrackPush
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val host = Host()
    private val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    init {
        val launcher = ComponentName(host.app, FragmentActivity::class.java)
        shadowOf(host.app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        host.init("appKey", "42")
        host.context.onHostResume(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        host.module.initNotificationService()
    }

    /** Opens the app from the notification, as a tap does, and gives what JS received. */
    private fun open(notification: Notification): List<Pair<String, Map<String, Any?>>> {
        // Cleared first, so only events caused by this open are returned.
        host.received.clear()
        // Robolectric's shadow PendingIntent keeps the intent it wraps, and launching an activity
        // with it reproduces the tap.
        val intent = shadowOf(notification.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(FragmentActivity::class.java, intent).setup().get()
        // Resuming twice with one intent while callers expect exactly one event checks that a tap
        // is reported once.
        host.context.onHostResume(activity)
        host.context.onHostResume(activity) // back from the background, with the same intent
        return host.received.map { it.first to it.second.toHashMap() }
    }

    @Test
    fun aPushIsShownAndItsTapReachesJs() {
        // count is a number and is expected to be absent from the click payload, which carries the
        // string fields plus the message id under id.
        host.module.onMessageReceived(JavaOnlyMap.of("title", "Sale", "body", "20% off", "link", "app://cart", "count", 3), "m1")
        val notification = notifications.allNotifications.single()
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("intrack", notification.channelId)
        val click = mapOf("title" to "Sale", "body" to "20% off", "link" to "app://cart", "id" to "m1")
        assertEquals(listOf("NOTIFICATION_CLICK" to click), open(notification))

        // With a null message id, opening the notification is expected to send nothing to JS.
        host.module.onMessageReceived(JavaOnlyMap.of("title", "No id"), null)
        assertEquals(emptyList<Any>(), open(notifications.allNotifications.last()))
    }

    @Test
    fun aSecurePushIsNotShownButBroadcastToJs() {
        host.module.onMessageReceived(JavaOnlyMap.of("title", "Code", "secure", "true"), "m2")
        waitFor { host.received.isNotEmpty() }
        assertEquals(0, notifications.allNotifications.size)
        assertEquals("SECURE_NOTIFICATION" to "m2", host.received.single().let { it.first to it.second.getString("id") })
    }

    @Test
    fun fcmAndHmsTokensAreRegistered() {
        host.module.onTokenRefresh(JavaOnlyArray("tok1", "FCM"))
        host.module.onTokenRefresh(JavaOnlyArray("tok2", "HMS"))
        // Only the FCM and HMS tokens are expected to be stored, in call order.
        host.module.onTokenRefresh(JavaOnlyArray("tok3", "APNS"))
        assertEquals(listOf("tok1 FCM", "tok2 HMS"),
            host.stored().map { it.getJSONObject("properties").run { getString("token") + " " + getString("provider") } })
    }

    @Test
    fun aNativeAppHandlesPushThroughInTrackPush() {
        // Bypasses React Native through the static InTrackPush entry; a message with only a title
        // should still post one notification whose tap reports id n1.
        InTrackPush.handleMessage(host.app, object : InTrackPush.Message {
            override fun getData() = mapOf("title" to "Sale")
            override fun getMessageId() = "n1"
        })
        assertEquals("n1", open(notifications.allNotifications.single()).single().second["id"])
        InTrackPush.registerToken("tok4", "FCM")
        assertEquals("push_token", host.stored().single().getString("name"))
    }
}
