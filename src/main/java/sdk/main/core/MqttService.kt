package sdk.main.core

import kotlinx.coroutines.flow.Flow

/** MQTT subscriptions, made over the client by l4.a_2. */
interface MqttService {
    /** The messages of the topic, as text, while collected. */
    fun receive(topic: String): Flow<String>
}
