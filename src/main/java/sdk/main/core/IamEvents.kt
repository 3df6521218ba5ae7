package sdk.main.core

import model.UserDetails

class IamEvents {
    /** Hears each recorded event. */
    interface Listener {
        fun onEvent(
            key: String,
            segmentation: Map<String, Any>?,
            userDetails: UserDetails?,
            instant: EventTime.Instant,
            processedSegmentation: Boolean,
            isSystemEvent: Boolean,
        )
    }
}

class EventTime {
    /** When an event happened, in milliseconds since the epoch. */
    class Instant(val timestamp: Long)
}
