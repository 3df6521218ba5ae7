package model

import android.app.Application
import android.content.Context
import sdk.main.core.InAppMessageListener

/** What the app sets before InTrackCore.init; the core reads it back while it runs. */
class InTrackConfig {
    var appKey = ""
    var authKey = ""
    var context: Context? = null
    var application: Application? = null
    var loggingEnabled = false
    var nonStandardPhoneValidation = false
    var crashReportingEnabled = false
        private set
    var inAppMessagingEnabled = false
    var activityFragmentAutoTracking = false
        private set
    var autoTrackingUseShortName = true
    var inAppMessageListener: InAppMessageListener? = null
    var inAppDefaultTheme: InAppTheme? = null
    /** Cap of the local event store, in kilobytes. */
    var localStorageMaxFileSize = 1024.0
    var latitude: Double? = null
    var longitude: Double? = null
    var sdkName = "android"
        private set
    var sdkVersion = "2.6.8"
        private set
    /** The MQTT broker; by default this machine, or the intrack.mqttServerUri system property. */
    var mqttServerUri: String = System.getProperty("intrack.mqttServerUri") ?: "tcp://localhost:1883"

    fun setSdkInfo(name: String, version: String) {
        sdkName = name
        sdkVersion = version
    }

    fun enableCrashReporting() {
        crashReportingEnabled = true
    }

    fun enableInAppMessaging(activityAndFragmentAutoTracking: Boolean, useShortName: Boolean) {
        inAppMessagingEnabled = true
        activityFragmentAutoTracking = activityAndFragmentAutoTracking
        autoTrackingUseShortName = useShortName
    }
}
