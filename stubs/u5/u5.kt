// Stand-in for the MQTT client library that MqttController calls under these names (see README).
// Network capability and connection factory settings, held as given: Paho opens the socket.
package u5

import android.content.Context

class f_2

class g_2 {
    object a {
        fun a(context: Context, settings: f_2) = settings
        fun b(context: Context, settings: f_2) = settings
    }
}
