/*
 * Converts values between the React Native bridge and the SDK: bridge maps become plain Java maps
 * for the core, and in-app messages and push data become bridge maps for events sent to JS. Every
 * method is static and the class cannot be instantiated.
 */
package ir.beltetra.android.sdk.react;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.InAppMessage;

/** Turns the bridge's maps into the SDK's Java values and back, and names the events sent to JS. */
final class EventMapper {
    /**
     * These strings are the event names JS listens for; SecureNotificationReceiver passes
     * SECURE_NOTIFICATION to InTrackReactNative.sendEvent.
     */
    static final String IN_APP_TRIGGER = "IN_APP_TRIGGER";
    static final String IN_APP_CLICK = "IN_APP_CLICK";
    static final String IN_APP_DISMISS = "IN_APP_DISMISS";
    static final String NOTIFICATION_CLICK = "NOTIFICATION_CLICK";
    static final String SECURE_NOTIFICATION = "SECURE_NOTIFICATION";

    private EventMapper() {
    }

    static Map<String, Object> toUserProperties(ReadableMap map) {
        return map.toHashMap();
    }

    /** Index 0 of the array is the event's name, index 1 its properties. */
    static Map<String, Object> toEventProperties(ReadableArray eventArray) {
        // The properties are used only when a second element exists and is a map. For example,
        // ["refund"] gives an empty map, so the stored event carries {} as its properties.
        return eventArray.size() > 1 && eventArray.getMap(1) != null ? eventArray.getMap(1).toHashMap() : new HashMap<>();
    }

    static Map<String, Object> toNavigationProperties(ReadableMap map) {
        // A null map from JS becomes an empty map rather than an error, so a navigation without
        // data is still recorded.
        return map == null ? new HashMap<>() : map.toHashMap();
    }

    static WritableMap toInAppMessageMap(InAppMessage message) {
        WritableMap map = new WritableNativeMap();
        // The keys mirror InAppMessage's fields. A message with no trigger event or screen puts
        // null for "event" or "screen".
        map.putString("id", message.getId());
        map.putString("title", message.getTitle());
        map.putString("description", message.getDescription());
        map.putString("actionLabel", message.getActionLabel());
        map.putString("event", message.getEvent());
        map.putString("screen", message.getScreen());
        return map;
    }

    static WritableMap toNotificationMap(JSONObject data) throws JSONException {
        WritableMap map = new WritableNativeMap();
        // Each key of the push data becomes one entry of the bridge map, read with getString. A
        // JSONException from a read propagates to the caller.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.putString(key, data.getString(key));
        }
        return map;
    }
}
