/*
 * Passes the bridge's push calls to the core's PushHandler. Raw message data is wrapped in a
 * PushHandler.Message, and the provider enum is turned into its name before the token is recorded.
 */
package ir.beltetra.android.sdk.react;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.PushHandler;

/** The bridge's push calls, handed to the core's PushHandler. */
final class ReactPushUtils {
    private ReactPushUtils() {
    }

    static void handleMessage(Map<String, String> data, String messageId, Context context) {
        // The anonymous Message returns the same map and id it was given. PushHandler copies the
        // map before adding "id", so the caller's map is left as it was.
        PushHandler.handleMessage(context, new PushHandler.Message() {
            @Override
            public Map<String, String> getData() {
                return data;
            }

            @Override
            public String getMessageId() {
                return messageId;
            }
        });
    }

    static JSONObject getNotificationData(Intent intent) throws JSONException {
        return PushHandler.getNotificationData(intent);
    }

    static void registerToken(String token, PushProvider provider) {
        // The enum's name is what gets stored. For example, PushProvider.HMS is recorded as
        // provider "HMS" in a push_token event.
        PushHandler.registerToken(token, provider.name());
    }
}
