package cache

import sdk.main.core.InAppMessage

/** The in-app messages met on resumed screens, by id. */
class MessageCache {
    private val messages = HashMap<String, InAppMessage>()

    fun record(message: InAppMessage) {
        messages[message.id] = message
    }
}
