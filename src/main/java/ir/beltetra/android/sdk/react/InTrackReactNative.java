/*
 * Bridges React Native JavaScript calls to the InTrackCore SDK and sends SDK callbacks back to
 * JavaScript as device events. init reads an options map into the module's config object and hands
 * it to InTrackCore.init. The same config object is later changed by setLatitude and setLongitude.
 * initNotificationService registers a secure-notification receiver on the current activity, and
 * onHostDestroy removes it. On each resume, a notification payload on the activity's intent is
 * turned into a click event. The static context saved by the constructor is shared with the static
 * sendEvent and getActivity, so a module must be constructed before events can be emitted.
 */
package ir.beltetra.android.sdk.react;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import font.InAppFont;
import model.InAppTheme;
import model.InTrackConfig;
import model.UserDetails;
import sdk.main.core.InAppMessage;
import sdk.main.core.InAppMessageListener;
import sdk.main.core.InTrackCore;
import sdk.main.core.PushHandler;

public class InTrackReactNative extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Picks which android.util.Log method log() calls; INFO and any unmatched level both go to
     * Log.i.
     */
    enum LogLevel {
        INFO,
        DEBUG,
        VERBOSE,
        WARNING,
        ERROR
    }

    public final static String TAG = "InTrackRNPlugin";
    /**
     * Only setLoggingEnabled changes this flag. The loggingEnabled option in init goes into the
     * config instead, so it does not affect log().
     */
    protected static boolean loggingEnabled;
    /**
     * One config per module instance, filled by init and by the latitude/longitude setters.
     */
    private final InTrackConfig config = new InTrackConfig();
    /**
     * Each newly constructed module overwrites this, so sendEvent always uses the most recent
     * context.
     */
    private static ReactApplicationContext _reactContext;
    private boolean isOnResumeBeforeInit = false;
    /** The secure-push receiver and the activity that holds it, until that activity is destroyed. */
    private SecureNotificationReceiver receiver;
    private Activity receiverActivity;

    public InTrackReactNative(ReactApplicationContext reactContext) {
        super(reactContext);
        _reactContext = reactContext;
        // Registration is needed for onHostResume and onHostDestroy to be called.
        reactContext.addLifecycleEventListener(this);
    }

    private UserDetails getUserDetails(ReadableMap inputMap) {
        return new UserDetails(EventMapper.toUserProperties(inputMap));
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @ReactMethod
    public void event(ReadableArray eventArray) {
        // Element 0 is the event name; EventMapper reads the properties from the same array.
        InTrackCore.recordEvent(eventArray.getString(0), EventMapper.toEventProperties(eventArray));
    }

    /**
     * Falls back to the saved static context when the module has no current activity, but can
     * still return null, so callers must check.
     */
    Activity getActivity() {
        Activity activity = getCurrentActivity();
        if(activity == null && _reactContext != null )
            activity = _reactContext.getCurrentActivity();
        return activity;
    }

    @ReactMethod
    public void getDeviceId(Callback callback) {
        callback.invoke(InTrackCore.getDeviceId());
    }

    @Override
    public String getName() {
        return "InTrackReactNative";
    }

    @ReactMethod
    public void getUserId(Callback callback) {
        callback.invoke(InTrackCore.getUserId());
    }

    /**
     * Every key is optional. Missing keys default to an empty app key and auth key, a max file
     * size of -1, useShortName true, and false for every other flag. For example, {appKey:"k",
     * sdkLocalStorageMaxFileSize:0} leaves the storage limit unset, because only values above zero
     * are applied.
     */
    @ReactMethod
    public void init(ReadableMap params, Promise promise) {
        String appKey = "";
        if (params.hasKey("appKey")) {
            appKey = params.getString("appKey");
        }
        String authKey = "";
        if (params.hasKey("authKey")) {
            authKey = params.getString("authKey");
        }
        double fileMaxSize = -1;
        if (params.hasKey("sdkLocalStorageMaxFileSize")) {
            fileMaxSize = params.getDouble("sdkLocalStorageMaxFileSize");
        }
        boolean localLoggingEnabled = false;
        if (params.hasKey("loggingEnabled")) {
            localLoggingEnabled = params.getBoolean("loggingEnabled");
        }
        boolean crashReportingEnabled = false;
        if (params.hasKey("enableCrashReporting")) {
            crashReportingEnabled = params.getBoolean("enableCrashReporting");
        }
        Boolean nonStandardPhoneValidation = false;
        if(params.hasKey("nonStandardPhoneValidation")){
            nonStandardPhoneValidation = params.getBoolean("nonStandardPhoneValidation");
        }
        boolean inAppEnabled = false;
        if (params.hasKey("enableInAppMessaging")) {
            inAppEnabled = params.getBoolean("enableInAppMessaging");
        }
        boolean useShortName = true;
        if (params.hasKey("autoTrackingUseShortName")) {
            useShortName = params.getBoolean("autoTrackingUseShortName");
        }
        boolean activityFragmentAutoTracking = false;
        if (params.hasKey("inAppMessagingActivityAndFragmentAutoTracking")) {
            activityFragmentAutoTracking = params.getBoolean("inAppMessagingActivityAndFragmentAutoTracking");
        }

        config.setAppKey(appKey);
        config.setAuthKey(authKey);
        config.setNonStandardPhoneValidation(nonStandardPhoneValidation);
        config.setLoggingEnabled(localLoggingEnabled);
        // Tells the core SDK which bridge and bridge version it is running under.
        config.setSdkInfo("js-rnb-android", "2.6.8");
        if (crashReportingEnabled) {
            config.enableCrashReporting();
        }

        if (inAppEnabled) {
            config.enableInAppMessaging(activityFragmentAutoTracking, useShortName);

            // Forwards the click, dismiss and trigger callbacks to JavaScript, each with the
            // message converted by EventMapper.
            InAppMessageListener listener = new InAppMessageListener() {
                @Override
                public void onError(InAppMessageListener.ErrorType errorType, String message) {
                }

                @Override
                public void onMessageClick(InAppMessage message) {
                    WritableMap map = EventMapper.toInAppMessageMap(message);
                    sendEvent(EventMapper.IN_APP_CLICK, map);
                }

                @Override
                public void onMessageDismiss(InAppMessage message) {
                    WritableMap map = EventMapper.toInAppMessageMap(message);
                    sendEvent(EventMapper.IN_APP_DISMISS, map);
                }

                @Override
                public void onMessageTrigger(InAppMessage message) {
                    WritableMap map = EventMapper.toInAppMessageMap(message);
                    sendEvent(EventMapper.IN_APP_TRIGGER, map);
                }
            };
            config.setInAppMessageListener(listener);

            // A theme is built only when an inAppDefaultTheme map is given. Each missing key then
            // falls back to its own default colour, and a missing font passes an empty name to
            // InAppFont.fromName.
            ReadableMap defaultMap = params.hasKey("inAppDefaultTheme") ? params.getMap("inAppDefaultTheme") : null;
            if (defaultMap != null) {
                InAppTheme defaultTheme;
                String titleColor = defaultMap.hasKey("titleColor") ? defaultMap.getString("titleColor") : "#000000";
                String messageColor = defaultMap.hasKey("descriptionColor") ? defaultMap.getString("descriptionColor") : "#000000";
                String bodyColor = defaultMap.hasKey("bgColor") ? defaultMap.getString("bgColor") : "#FFFFFF";
                String actionBarTextColor = defaultMap.hasKey("actionLabelColor") ? defaultMap.getString("actionLabelColor") : "#000000";
                String actionBarBgColor = defaultMap.hasKey("actionBgColor") ? defaultMap.getString("actionBgColor") : "#FFFFFF";
                String fontName = defaultMap.hasKey("font") ? defaultMap.getString("font") : "";
                defaultTheme = new InAppTheme(titleColor, messageColor, bodyColor, actionBarTextColor, actionBarBgColor, InAppFont.fromName(fontName));
                config.setInAppDefaultTheme(defaultTheme);
            }
        }

        if (fileMaxSize > 0) {
            config.setLocalStorageMaxFileSize(fileMaxSize);
        }

        // The context is always set, but the application is set only when an activity exists.
        // Otherwise the warning appears only if the static logging flag is on.
        config.setContext(_reactContext);
        Activity activity = getActivity();
        if(activity != null){
            config.setApplication(activity.getApplication());
        }
        else{
            log("init, Activity is null, some features will not work", LogLevel.WARNING);
        }


        InTrackCore.init(config);

        if (isOnResumeBeforeInit) {
            isOnResumeBeforeInit = false;
        }

        promise.resolve("Success");
    }

    /**
     * Returns silently without an activity. Any exception from the core or from registration is
     * printed, not rethrown, so the JavaScript call never fails.
     */
    @ReactMethod
    public void initNotificationService(){
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            InTrackCore.initNotificationService(activity.getApplication());

            IntentFilter filter = new IntentFilter();
            filter.addAction(PushHandler.SECURE_NOTIFICATION_BROADCAST);
            // Removes any earlier registration first, so repeated calls leave exactly one receiver
            // and nothing is left on a previous activity.
            unregisterReceiver();
            receiver = new SecureNotificationReceiver();
            // Kept because a receiver must be unregistered through the same context that
            // registered it.
            receiverActivity = activity;

            // From API 33 on, dynamic receivers must declare their export state.
            // RECEIVER_NOT_EXPORTED stops other apps from delivering this broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                activity.registerReceiver(receiver, filter);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void isInitialized(Promise promise) {
        promise.resolve(InTrackCore.isInitialized());
    }

    @ReactMethod
    public void isLoggingEnabled(Promise promise) {
        promise.resolve(loggingEnabled);
    }

    /**
     * The array holds [message, isHandled]. The message is wrapped in a new Exception, so the
     * recorded stack is this native call site, not the JavaScript one.
     */
    @ReactMethod
    public void logException(ReadableArray messageArray) {
        String message = messageArray.getString(0);
        Boolean isHandled = messageArray.getBoolean(1);
        Exception e = new Exception(message);
        if (isHandled) {
            InTrackCore.recordHandledException(e);
        } else {
            InTrackCore.recordUnhandledException(e);
        }
    }

    /**
     * Carries the JavaScript name, message and stack into a JSException, which is always recorded
     * as handled.
     */
    @ReactMethod
    public void logJSException(String name, String message, String stackTrace) {
        JSException jsException = new JSException(name, message, stackTrace);
        InTrackCore.recordHandledException(jsException);
    }

    /**
     * Runs on every resume of the host activity.
     */
    @Override
    public void onHostResume() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        JSONObject notificationExtras = null;
        try {
            notificationExtras = ReactPushUtils.getNotificationData(activity.getIntent());
            // Read once, so that a later resume with the same intent emits no second click.
            activity.getIntent().removeExtra(PushHandler.EXTRA_DATA);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Emits NOTIFICATION_CLICK only when the payload exists and has an "id"; other payloads
        // are dropped.
        if (notificationExtras != null) {
            if (notificationExtras.has("id")) {
                try {
                    WritableMap map = EventMapper.toNotificationMap(notificationExtras);
                    sendEvent(EventMapper.NOTIFICATION_CLICK, map);
                } catch (JSONException e) {
                    // If mapping fails, JavaScript still receives the click event, with a map that
                    // holds only an "error" key.
                    WritableMap map = new WritableNativeMap();
                    map.putString("error", e.getMessage());
                    sendEvent(EventMapper.NOTIFICATION_CLICK, map);
                }
            }
        }
    }



    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        // Without this, the receiver would stay registered on a destroyed activity.
        unregisterReceiver();
    }

    /**
     * Safe to call repeatedly: the null check skips already-cleared state, and both fields are
     * cleared together.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            receiverActivity.unregisterReceiver(receiver);
            receiver = null;
            receiverActivity = null;
        }
    }

    /**
     * Only String-typed values are copied. For example, {title:"a", count:2} reaches handleMessage
     * as {title:"a"}.
     */
    @ReactMethod
    public void onMessageReceived(ReadableMap messageMap, String messageId) {
        Map<String, String> message = new HashMap<>();
        ReadableMapKeySetIterator iterator = messageMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            if (messageMap.getType(key) == ReadableType.String) {
                String value = messageMap.getString(key);
                message.put(key, value);
            }
        }
        ReactPushUtils.handleMessage(message, messageId, _reactContext);
    }

    /**
     * The array holds [token, provider]. The provider must equal "FCM" or "HMS" exactly, case
     * included; any other value registers nothing.
     */
    @ReactMethod
    public void onTokenRefresh(ReadableArray tokenData) {
        String provider = tokenData.getString(1);
        PushProvider pushProvider = null;
        if(provider.equals("FCM")){
            pushProvider =  PushProvider.FCM;
        }
        else if(provider.equals("HMS")){
            pushProvider = PushProvider.HMS;
        }
        if (pushProvider != null){
            String token = tokenData.getString(0);
            ReactPushUtils.registerToken(token, pushProvider);
        }
    }

    @ReactMethod
    public void recordAttributionID(ReadableArray attributionDetailsArray) {
        String attributionDetails = attributionDetailsArray.getString(0);
        log("recordAttributionID: Not implemented for Android", LogLevel.DEBUG);
    }

    @ReactMethod
    public void recordLogin(ReadableMap inputMap) {
        UserDetails user = getUserDetails(inputMap);
        InTrackCore.recordLogin(user);
    }

    @ReactMethod
    public void recordLogout() {
        InTrackCore.recordLogout();
    }

    /**
     * Any exception from mapping or recording is swallowed, so a bad screenData map never reaches
     * JavaScript as an error.
     */
    @ReactMethod
    public void recordNavigation(String screenName, ReadableMap screenData) {
        try {
            InTrackCore.recordNavigation(screenName, EventMapper.toNavigationProperties(screenData));
        } catch (Exception e) {

        }
    }

    @ReactMethod
    public void setLatitude(Double latitude) {
        // Writes to the same config object that init passed to InTrackCore.init.
        config.setLatitude(latitude);
    }

    @ReactMethod
    public void setLoggingEnabled(ReadableArray enabledArray) {
        loggingEnabled = enabledArray.getBoolean(0);
    }

    @ReactMethod
    public void setLongitude(Double longitude) {
        config.setLongitude(longitude);
    }

    /**
     * Logs a warning when there is no activity, but still forwards whatever getActivity returned
     * to InTrackCore.start.
     */
    @ReactMethod
    public void start() {
        Activity activity = getActivity();
        if(activity == null) {
            log("While calling 'start', Activity is null", LogLevel.WARNING);
        }
        InTrackCore.start(activity);
    }

    @ReactMethod
    public void stop() {
        InTrackCore.stop();
    }

    @ReactMethod
    public void updateProfile(ReadableMap inputMap) {
        UserDetails user = getUserDetails(inputMap);
        InTrackCore.updateProfile(user);
    }

    static void log(String message, LogLevel level) {
        log(message, null, level);
    }

    /**
     * The throwable is null when called through the two-argument overload. Nothing is logged
     * unless the static flag is on.
     */
    static void log(String message, Throwable throwable, LogLevel level) {
        if (!loggingEnabled) {
            return;
        }
        switch (level) {
            case ERROR:
                Log.e(TAG, message, throwable);
                break;
            case WARNING:
                Log.w(TAG, message, throwable);
                break;
            case DEBUG:
                Log.d(TAG, message, throwable);
                break;
            case VERBOSE:
                Log.v(TAG, message, throwable);
                break;
            case INFO:
            default:
                Log.i(TAG, message, throwable);
                break;
        }
    }

    /**
     * Static so the in-app listener can use it. Events reach JavaScript listeners by name through
     * RCTDeviceEventEmitter, and the call needs the constructor to have set the static context.
     */
    static void sendEvent(String eventName, ReadableMap eventData) {
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventData);
    }
}
