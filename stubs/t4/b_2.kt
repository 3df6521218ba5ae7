// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package t4

/** The message adapter setting, held as given: services give payloads as text. */
class b_2
