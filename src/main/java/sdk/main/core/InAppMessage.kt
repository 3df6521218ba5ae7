package sdk.main.core

import org.json.JSONObject

/**
 * An in-app message. It shows when an event named [event] is recorded, or once the screen named
 * [screen] has been resumed for [timeSpent] milliseconds.
 */
class InAppMessage(
    val id: String,
    val title: String,
    val description: String,
    val actionLabel: String,
    val event: String?,
    val screen: String?,
    val timeSpent: Long,
) {
    companion object {
        fun fromJson(json: JSONObject) = InAppMessage(
            json.getString("id"),
            json.optString("title"),
            json.optString("description"),
            json.optString("actionLabel", "OK"),
            json.optString("event").ifEmpty { null },
            json.optString("screen").ifEmpty { null },
            json.optLong("timeSpent"),
        )
    }
}
