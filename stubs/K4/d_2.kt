// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package K4

import android.content.Context

class d_2 {
    /** Creates the client. */
    object a {
        fun a(context: Context, config: G4.b_2) = E4.e_2(config)
    }
}
