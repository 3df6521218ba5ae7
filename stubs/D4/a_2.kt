// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package D4

/** Changes the connect options before each connection. */
interface a_2 {
    fun a(connectOptions: Z4.c_2, isFromTopic: Boolean): Z4.c_2
}
