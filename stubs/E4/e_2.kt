// Stand-in for the MQTT client library that MqttController calls under these names (see README).
// The client: Eclipse Paho does the real connecting, subscribing and receiving.
package E4

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.ConcurrentHashMap

class e_2(private val config: G4.b_2) : MqttCallbackExtended {
    @Volatile private var paho: MqttAsyncClient? = null
    private val subscriptions = ConcurrentHashMap<String, Int>()
    private val listeners = ConcurrentHashMap<String, M4.a_2>()

    /** The connection state. */
    fun f() = when {
        paho == null -> N4.a_2.INITIALISED
        paho?.isConnected == true -> N4.a_2.CONNECTED
        else -> N4.a_2.DISCONNECTED
    }

    /** Connects with the options, as the connection options modifier leaves them. */
    fun i(connectOptions: Z4.c_2) {
        disconnect()
        val options = config.connectionOptionsModifier.a(connectOptions, false)
        paho = MqttAsyncClient(options.serverUri, options.clientId, MemoryPersistence()).apply {
            setCallback(this@e_2)
            connect(MqttConnectOptions().apply { isAutomaticReconnect = true }, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken) = Unit
                override fun onFailure(token: IMqttToken, cause: Throwable) = config.eventHandler.a(T4.c_2.g_2(cause))
            })
        }
    }

    fun disconnect() {
        val client = paho ?: return
        runCatching { client.disconnectForcibly(1000) }
        runCatching { client.close(true) }
        config.eventHandler.a(T4.c_2("disconnected"))
    }

    /** Subscribes the topic, now if connected, else on connecting. */
    fun k(subscription: Pair<String, l4.d_2>) {
        subscriptions[subscription.first] = subscription.second.ordinal
        if (paho?.isConnected == true) paho?.subscribe(subscription.first, subscription.second.ordinal)
    }

    /** Hands each message on the topic to the listener. */
    fun e(topic: String, listener: M4.a_2) {
        listeners[topic] = listener
    }

    fun unsubscribe(topic: String) {
        subscriptions.remove(topic)
        listeners.remove(topic)
        if (paho?.isConnected == true) paho?.unsubscribe(topic)
    }

    override fun connectComplete(reconnect: Boolean, serverURI: String) {
        subscriptions.forEach { (topic, qos) -> paho?.subscribe(topic, qos) }
        config.eventHandler.a(T4.c_2("connected to $serverURI"))
    }

    override fun connectionLost(cause: Throwable) = config.eventHandler.a(T4.c_2.g_2(cause))

    override fun messageArrived(topic: String, message: MqttMessage) {
        listeners[topic]?.a(N4.b_2(l4.b_2.a_2(message.payload)))
    }

    override fun deliveryComplete(token: IMqttDeliveryToken) = Unit
}
