/*
 * Holds the running SDK state. The device id is generated once and kept in SharedPreferences, the
 * user id is persisted with it, and events are recorded as JSON lines in a file capped by the
 * config's size. Logging is controlled by the config. InTrackCore.init sets the static instance,
 * which later calls read, and the config object is shared with ConfigManager, so applied settings
 * take effect at once.
 */
package sdk.main.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import model.InTrackConfig;
import model.UserDetails;
import util.Clock;

/**
 * The running SDK, made by InTrackCore.init: its config, logger, the device and user ids kept in
 * SharedPreferences, the local store of recorded events and, when enabled, in-app messaging.
 */
public class SdkCore {
    /**
     * Package-visible and set only through InTrackCore.init. It is null until then.
     */
    static SdkCore instance;

    public final InTrackConfig config;
    public final Logger logger = new Logger();
    public final ConfigManager configManager;
    public final String deviceId;
    public String userId;
    UserDetails user;
    IamModule iamModule;
    /**
     * Copy-on-write lets recordEvent iterate the listeners while others are added, without a
     * ConcurrentModificationException.
     */
    final List<IamEvents.Listener> eventListeners = new CopyOnWriteArrayList<>();
    private final SharedPreferences preferences;
    /** One JSON object an event, a line each, oldest first. */
    private final File store;

    SdkCore(InTrackConfig config) {
        this.config = config;
        configManager = new ConfigManager(config);
        // The context is always taken from config.context, even when an application is set, so it
        // must not be null.
        Context context = config.getContext();
        preferences = context.getSharedPreferences("intrack", Context.MODE_PRIVATE);
        // The id is generated only when absent, so it survives restarts. apply updates the
        // in-memory value first, so the read below already sees it.
        if (!preferences.contains("deviceId")) {
            preferences.edit().putString("deviceId", UUID.randomUUID().toString()).apply();
        }
        deviceId = preferences.getString("deviceId", null);
        // This is null until a login with a userId has been persisted.
        userId = preferences.getString("userId", null);
        store = new File(context.getFilesDir(), "intrack_events.jsonl");
    }

    public static SdkCore getInstance() {
        return instance;
    }

    void setUserId(String userId) {
        this.userId = userId;
        // Putting null removes the key, so a logout also clears the stored id.
        preferences.edit().putString("userId", userId).apply();
    }

    /** Appends the event to the store; past the configured size, the oldest events are dropped. */
    synchronized void record(String name, Map<String, ?> properties) {
        try {
            // org.json's put drops a key whose value is null, and putOpt skips nulls, so events
            // recorded without a user or location have no such keys.
            JSONObject event = new JSONObject()
                    .put("name", name)
                    .put("properties", new JSONObject(properties))
                    .put("time", Clock.INSTANCE.now())
                    .put("userId", userId)
                    .put("deviceId", deviceId)
                    .put("sdk", config.getSdkName() + " " + config.getSdkVersion())
                    .putOpt("latitude", config.getLatitude())
                    .putOpt("longitude", config.getLongitude());
            byte[] line = (event + "\n").getBytes(StandardCharsets.UTF_8);
            // The cap is in kilobytes. For example, 1.0 gives 1024 bytes.
            long maxSize = (long) (config.getLocalStorageMaxFileSize() * 1024);
            if (store.length() + line.length <= maxSize) {
                Files.write(store.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                // Past the cap, the whole store is read, the new event is added last, and the
                // oldest lines are dropped. If the new line alone exceeds the cap, the loop
                // removes it too and the file ends up empty.
                List<String> events = new ArrayList<>(Files.readAllLines(store.toPath()));
                events.add(event.toString());
                long size = store.length() + line.length;
                while (size > maxSize && !events.isEmpty()) {
                    // The +1 accounts for the newline that readAllLines strips. For example, with
                    // 1100 bytes against a 1024-byte cap, dropping an 89-character line brings the
                    // size to 1010, which ends the loop.
                    size -= events.remove(0).getBytes(StandardCharsets.UTF_8).length + 1;
                }
                Files.write(store.toPath(), events);
            }
            logger.debug("[SdkCore] recorded " + event);
        } catch (Exception e) {
            logger.error("[SdkCore] could not record " + name, e);
        }
    }

    /** Writes to android.util.Log while logging is enabled in the config. */
    public class Logger {
        private static final String TAG = "InTrack";

        public void debug(String message) {
            if (config.getLoggingEnabled()) Log.d(TAG, message);
        }

        public void info(String message) {
            if (config.getLoggingEnabled()) Log.i(TAG, message);
        }

        public void error(String message, Throwable throwable) {
            if (config.getLoggingEnabled()) Log.e(TAG, message, throwable);
        }
    }
}
