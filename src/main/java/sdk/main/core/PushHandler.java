package sdk.main.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Push handling; native apps call its statics through InTrackPush, the bridge through ReactPushUtils. */
public abstract class PushHandler {
    public static final String SECURE_NOTIFICATION_BROADCAST = "ir.beltetra.android.sdk.PushHandler.SECURE_NOTIFICATION_BROADCAST";
    /** The extra that holds a message's data, as JSON, in the broadcast and in the notification's intent. */
    public static final String EXTRA_DATA = "ir.beltetra.android.sdk.PushHandler.DATA";
    static final String CHANNEL_ID = "intrack";

    /** A received push message. */
    public interface Message {
        Map<String, String> getData();

        String getMessageId();
    }

    /**
     * Shows the message (its "title" and "body") as a notification whose tap opens the app with the
     * data. A message whose "secure" is "true" is not shown: its data is broadcast to the app.
     */
    public static void handleMessage(Context context, Message message) {
        Map<String, String> data = new HashMap<>(message.getData());
        if (message.getMessageId() != null) {
            data.put("id", message.getMessageId());
        }
        String json = new JSONObject(data).toString();
        if ("true".equals(data.get("secure"))) {
            context.sendBroadcast(new Intent(SECURE_NOTIFICATION_BROADCAST)
                    .setPackage(context.getPackageName()).putExtra(EXTRA_DATA, json));
            return;
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(EXTRA_DATA, json);
        int id = json.hashCode();
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }

    /** The data of the message that the intent carries, or null when it carries none. */
    public static JSONObject getNotificationData(Intent intent) throws JSONException {
        String json = intent.getStringExtra(EXTRA_DATA);
        return json == null ? null : new JSONObject(json);
    }

    /** Records the device's push token and its provider, such as FCM or HMS. */
    public static void registerToken(String token, String provider) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("token", token);
        properties.put("provider", provider);
        SdkCore.instance.record("push_token", properties);
    }
}
