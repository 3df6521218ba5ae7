// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package l4

import java.lang.reflect.Proxy
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

/** Creates services over the client: each method takes a topic and gives its messages as a Flow of text. */
class a_2(private val config: a_3) {
    class a_3(val client: E4.e_2, val streamAdapters: List<Any>, val messageAdapters: List<Any>, val logger: Any)

    fun <T> a(service: Class<T>): T = service.cast(
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, _, args -> receive(args[0] as String) }
    )

    private fun receive(topic: String) = callbackFlow {
        config.client.e(topic, object : M4.a_2 {
            override fun a(mqttMessage: N4.b_2) {
                trySend(String((mqttMessage.a() as b_2.a_2).a()))
            }
        })
        config.client.k(topic to d_2.TWO)
        awaitClose { config.client.unsubscribe(topic) }
    }
}

/** A message payload. */
open class b_2 {
    class a_2(private val bytes: ByteArray) : b_2() {
        fun a() = bytes
    }
}

/** The quality of service; its ordinal is the MQTT QoS. */
enum class d_2 { ZERO, ONE, TWO }
