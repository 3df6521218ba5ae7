// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package G4

/** The logger setting, held as given. */
object a_2 {
    val a = this
}

/** The client's settings. */
class b_2(
    val logger: Any,
    val connectionOptionsModifier: D4.a_2,
    val eventHandler: T4.b_2,
    val connectionFactory: Any,
    val middlewares: List<Any>,
    val reconnectPolicy: Any,
    val connectAttemptConfig: F4.a_2,
)
