/*
 * Receives the broadcast that PushHandler sends for a message marked secure, converts its data
 * extra into a bridge map and emits it to JS as SECURE_NOTIFICATION.
 */
package ir.beltetra.android.sdk.react;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

/** Forwards the data of a secure push message to JS as SECURE_NOTIFICATION. */
public class SecureNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            InTrackReactNative.sendEvent(EventMapper.SECURE_NOTIFICATION,
                    EventMapper.toNotificationMap(ReactPushUtils.getNotificationData(intent)));
        } catch (JSONException e) {
            // This is reached when the extra is not valid JSON. The error is logged and no event
            // reaches JS.
            InTrackReactNative.log("Secure notification without data", e, InTrackReactNative.LogLevel.ERROR);
        }
    }
}
