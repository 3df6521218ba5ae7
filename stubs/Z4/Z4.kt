// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package Z4

/** Connect options: the broker's URI and the client id. */
data class c_2(val serverUri: String, val clientId: String) {
    fun p() = Builder(this)

    class Builder(private var options: c_2) {
        fun s(serverUri: String) = apply { options = options.copy(serverUri = serverUri) }
        fun a() = options
    }
}

/** Keep-alive settings, held as given: Paho keeps the connection alive. */
class a_2(vararg val settings: Any)
