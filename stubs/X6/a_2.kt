// Stand-in for the MQTT client library that MqttController calls under these names (see README).
package X6

import kotlinx.coroutines.Job

/** Keeps the running subscription; d() ends it. */
class a_2 {
    private var subscription: Job? = null

    fun a(subscription: Job) {
        this.subscription = subscription
    }

    fun d() {
        subscription?.cancel()
        subscription = null
    }
}
