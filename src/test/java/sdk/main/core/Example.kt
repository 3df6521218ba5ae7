/*
 * Plays both the React Native host and the app's JavaScript in one Robolectric run against a local
 * mosquitto broker. It initialises the module, logs user 7 in, has the broker publish an in-app
 * message on that user's topic, fires the message's event and taps the dialog's action. It prints
 * each step instead of asserting.
 */
package sdk.main.core

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A React Native app's calls, with the host's part done here: `mvn test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = Broker().use { broker ->
        System.setProperty("intrack.mqttServerUri", broker.uri)
        val host = Host()
        // Replaces the collector that Host installs, so events sent to JS are printed rather than
        // gathered in received.
        host.context.jsModule = RCTDeviceEventEmitter { name, data -> println("JS receives $name $data") }
        host.context.onHostResume(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        val js = host.module

        println("init -> " + host.init("appKey", "42", "enableInAppMessaging", true))
        js.start()
        var deviceId = ""
        js.getDeviceId { deviceId = it[0] as String }
        println("getDeviceId -> $deviceId")
        js.recordLogin(JavaOnlyMap.of("userId", "7", "phone", "+989121234567"))
        js.getUserId { println("getUserId -> ${it[0]}") }

        val message = """{"id": "welcome", "title": "Welcome", "description": "10% off today", "actionLabel": "Shop", "event": "purchase"}"""
        println("the broker sends on IN_APP/42/U7: $message")
        // The topic ends in U7 to match the userId logged in above, and Broker.publish retains the
        // message, so a subscription made after this publish still gets it.
        broker.publish("IN_APP/42/U7", message)
        waitFor { SdkCore.getInstance().iamModule.parsedMessages.isNotEmpty() }
        Thread.sleep(300)

        js.event(JavaOnlyArray("purchase", JavaOnlyMap.of("price", 12.5, "currency", "EUR")))
        waitFor { ShadowDialog.getLatestDialog() != null }
        println("the user taps the message's action")
        val dialog = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        dialog.getChildAt(2).performClick()
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        js.stop()
    }
}
