// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package T4

/** Hears the client's connection events. */
interface b_2 {
    fun a(mqttEvent: c_2)
}

open class c_2(private val description: String) {
    override fun toString() = description

    /** A failure, and its cause. */
    class g_2(private val cause: Throwable) : c_2("failure: $cause") {
        fun c() = cause
    }
}
