/*
 * Static entry points over the single SdkCore. init creates the core and, only when in-app
 * messaging is enabled, also wires IamModule, its flows and MQTT. Every other call reads the core,
 * so init must run first. Events go to the core's store, and recordEvent also notifies the core's
 * event listeners. MQTT is paused, resumed and told of user id changes only when an IamModule
 * exists, since only then was it initialised.
 */
package sdk.main.core

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import model.InTrackConfig
import model.UserDetails
import util.Clock

/** The SDK's static calls: init creates the one SdkCore, and the others act on it. */
object InTrackCore {
    /** The standard rule for phones: E.164, a plus and 8 to 15 digits. */
    private val standardPhone = Regex("\\+[1-9]\\d{7,14}")
    /**
     * Reads the static field directly, so calls made before init fail on a null core.
     */
    private val core get() = SdkCore.instance

    /** Creates the core once; later calls are ignored. */
    @JvmStatic
    @Synchronized
    fun init(config: InTrackConfig) {
        // The early return makes repeated init calls do nothing beyond logging, even with a
        // different config.
        if (SdkCore.instance != null) return SdkCore.instance.logger.info("[InTrackCore] initialized before")
        val core = SdkCore(config).also { SdkCore.instance = it }
        if (!config.inAppMessagingEnabled) return
        // The application is taken from the config or derived from its context, so in-app
        // messaging needs one of the two set.
        val application = config.application ?: config.context!!.applicationContext as Application
        val iamModule = IamModule(config).also { core.iamModule = it }
        application.registerActivityLifecycleCallbacks(iamModule)
        // Flows gets activity and fragment callbacks only with auto tracking, but it always
        // receives recorded events through the line below.
        if (config.activityFragmentAutoTracking) application.registerActivityLifecycleCallbacks(iamModule.flows)
        core.eventListeners.add(iamModule.flows)
        MqttController.init(application)
        MqttController.resume() // init connects: the session is active until stop()
        MqttController.startCollecting()
    }

    @JvmStatic
    fun isInitialized() = SdkCore.instance != null

    @JvmStatic
    fun getDeviceId(): String = core.deviceId

    @JvmStatic
    fun getUserId(): String? = core.userId

    @JvmStatic
    fun recordEvent(name: String, properties: Map<String, Any>) {
        core.record(name, properties)
        // The instant is read after the event is stored, so it may differ slightly from the stored
        // "time".
        val instant = EventTime.Instant(Clock.now())
        core.eventListeners.forEach { it.onEvent(name, properties, core.user, instant, false, false) }
    }

    @JvmStatic
    fun recordNavigation(screenName: String, screenData: Map<String?, Any?>) {
        // A "screen" key in screenData is overwritten by screenName. For example, {"items":2} with
        // "Cart" becomes {"items":2,"screen":"Cart"}.
        core.record("navigation", screenData + ("screen" to screenName))
        core.iamModule?.flows?.navigateToCustomScreen(screenName, screenData)
    }

    @JvmStatic
    fun recordLogin(user: UserDetails) = recordUser(user, "login")

    @JvmStatic
    fun updateProfile(user: UserDetails) = recordUser(user, "profile")

    private fun recordUser(user: UserDetails, event: String) {
        val phone = user.phone
        // E.164 check. "+989121234567" passes (plus sign, then 9 followed by 11 digits), while
        // "09121234567" fails for lack of the plus, unless nonStandardPhoneValidation is on. A
        // refused call stores nothing and leaves the user unchanged.
        if (phone != null && !core.config.nonStandardPhoneValidation && !standardPhone.matches(phone)) {
            return core.logger.info("[InTrackCore] $event refused, phone breaks the standard rule: $phone")
        }
        // Only a login that carries a userId changes the persisted id. Profiles replace the user
        // details but keep the id.
        if (event == "login" && user.userId != null) setUserId(user.userId)
        core.user = user
        core.record(event, user.properties)
    }

    @JvmStatic
    fun recordLogout() {
        // Recording before clearing the id makes the logout event still carry the user's id.
        core.record("logout", emptyMap<String, Any>())
        core.user = null
        setUserId(null)
    }

    private fun setUserId(userId: String?) {
        core.setUserId(userId)
        if (core.iamModule != null) MqttController.updateUserId(userId)
    }

    @JvmStatic
    fun recordHandledException(throwable: Throwable) = recordException(throwable, true)

    @JvmStatic
    fun recordUnhandledException(throwable: Throwable) = recordException(throwable, false)

    /** Recorded only with crash reporting on. */
    private fun recordException(throwable: Throwable, handled: Boolean) {
        if (!core.config.crashReportingEnabled) return
        val properties = mapOf("error" to throwable.toString(), "stack" to Log.getStackTraceString(throwable), "handled" to handled)
        core.record("exception", properties)
    }

    /** Starts the session: in-app messages show over the activity, and MQTT connects again. */
    @JvmStatic
    fun start(activity: Activity?) {
        // session_start is recorded even without in-app messaging. The rest applies only when an
        // IamModule exists.
        core.record("session_start", emptyMap<String, Any>())
        val iamModule = core.iamModule ?: return
        // The activity given becomes the one dialogs show over, as if it had just resumed.
        activity?.let { iamModule.onActivityResumed(it) }
        MqttController.resume()
    }

    /** Ends the session, and MQTT disconnects. */
    @JvmStatic
    fun stop() {
        core.record("session_end", emptyMap<String, Any>())
        if (core.iamModule != null) MqttController.pause()
    }

    /** Makes the notification channel of push messages. */
    @JvmStatic
    fun initNotificationService(application: Application) {
        // PushHandler builds notifications on this channel id, so the channel must exist before
        // they can be shown. NotificationChannel needs API 26.
        application.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(PushHandler.CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
