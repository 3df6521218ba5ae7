package sdk.main.core

import model.InTrackConfig
import org.json.JSONObject

/** Applies dynamic config to the running SDK; keys are named as init's parameters. */
class ConfigManager(private val config: InTrackConfig) {
    /** [fromStorage]: whether the config was read back rather than received; both apply alike. */
    fun applyConfig(json: JSONObject, fromStorage: Boolean) {
        if (json.has("loggingEnabled")) config.loggingEnabled = json.getBoolean("loggingEnabled")
        if (json.has("enableInAppMessaging")) config.inAppMessagingEnabled = json.getBoolean("enableInAppMessaging")
        if (json.has("nonStandardPhoneValidation")) config.nonStandardPhoneValidation = json.getBoolean("nonStandardPhoneValidation")
        if (json.has("autoTrackingUseShortName")) config.autoTrackingUseShortName = json.getBoolean("autoTrackingUseShortName")
        if (json.has("sdkLocalStorageMaxFileSize")) config.localStorageMaxFileSize = json.getDouble("sdkLocalStorageMaxFileSize")
    }
}
