/*
 * Tests the SDK's MQTT path against a local mosquitto, calling InTrackCore directly rather than
 * through React Native. Connects, subscribes and disconnects are read from the broker's verbose
 * log.
 */
package sdk.main.core

import model.InTrackConfig
import model.UserDetails
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private fun init(broker: Broker, key: String) = InTrackCore.init(InTrackConfig().apply {
    appKey = key
    context = RuntimeEnvironment.getApplication()
    mqttServerUri = broker.uri
    enableInAppMessaging(false, true)
})

@RunWith(RobolectricTestRunner::class)
class MqttTest {
    @Test
    fun theSdkConnectsFollowsItsTopicsAndConfigAndPausesWithTheSession() = Broker().use { broker ->
        init(broker, "42")
        val core = SdkCore.getInstance()
        // Expected client id: ANDROID_, the app key, then the device id, which mosquitto -v logs
        // after "as".
        val clientId = "ANDROID_42_${core.deviceId}"
        waitFor { broker.log.contains("as $clientId") }
        fun received(id: String) = core.iamModule.parsedMessages.containsKey(id)

        // The device topic is A plus the device id; after login, the user topic is U plus the user
        // id.
        broker.publish("IN_APP/42/A${core.deviceId}", """{"id": "d1", "event": "purchase"}""")
        waitFor { received("d1") }
        InTrackCore.recordLogin(UserDetails(mapOf("userId" to "7")))
        broker.publish("IN_APP/42/U7", """{"id": "u1", "event": "purchase"}""")
        waitFor { received("u1") }
        // d2 goes out before u2, so u2 arriving without d2 shows that only the user topic is
        // followed after login.
        broker.publish("IN_APP/42/A${core.deviceId}", """{"id": "d2", "event": "purchase"}""")
        broker.publish("IN_APP/42/U7", """{"id": "u2", "event": "purchase"}""")
        waitFor { received("u2") }
        assertFalse(received("d2"))

        // Invalid JSON goes first, to check that a bad config does not block the valid one after
        // it.
        broker.publish("APP_CONFIG/42", "not json")
        broker.publish("APP_CONFIG/42", """{"enableInAppMessaging": false}""")
        waitFor { !core.config.inAppMessagingEnabled }

        InTrackCore.stop()
        waitFor { broker.log.contains("Client $clientId disconnected") }
        InTrackCore.start(null)
        // Two connects logged with the marker split the log into three pieces, so this shows start
        // reconnected after stop.
        waitFor { broker.log.split("as $clientId").size == 3 }
    }
}

@RunWith(RobolectricTestRunner::class)
class MqttAppKeyTest {
    @Test
    fun anAppKeyThatIsNotANumberGivesNoTopic() = Broker().use { broker ->
        init(broker, "abc")
        waitFor { broker.log.contains("as clientId") }
        // Gives any subscribe a second to reach the log before asserting that none did.
        Thread.sleep(1000)
        assertFalse(broker.log.contains("SUBSCRIBE"))
    }
}
