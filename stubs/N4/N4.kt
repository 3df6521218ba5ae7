// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package N4

enum class a_2 { INITIALISED, CONNECTED, DISCONNECTED }

/** A received message. */
class b_2(private val payload: l4.b_2) {
    fun a() = payload
}
