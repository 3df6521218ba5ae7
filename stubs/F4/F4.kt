// Stand-in for the MQTT client library that MqttController calls under these names (see README).
// Reconnect and connect-attempt settings, held as given: Paho reconnects on its own.
package F4

class c_2 {
    class a_2(vararg val settings: Any)
}

class a_2(
    val keepAliveConfig: Z4.a_2,
    val checkIntervalSeconds: Int,
    val timeoutSeconds: Int,
    val ttlSeconds: Long,
    val cleanupIntervalSeconds: Long,
)
