// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package M4

/** Hears the messages of one topic. */
interface a_2 {
    fun a(mqttMessage: N4.b_2)
}
