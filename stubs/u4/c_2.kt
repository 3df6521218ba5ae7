// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package u4

/** The stream adapter setting, held as given: services give Flows. */
class c_2
