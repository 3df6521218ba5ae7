/*
 * Keeps a single MQTT client for the SDK, driven by three pieces of state: user and device ids, a
 * connection config with an active flag, and the client's connection state. init must run first:
 * it sets the ids, builds the client and service, passes options from the current config to
 * mqttClient.i, and routes JSON from an APP_CONFIG topic to the config manager. startCollecting
 * then launches collectors on this object's scope. A change of topic or connection state re-runs
 * updateTopicState, and each later config or active change either passes new options to
 * mqttClient.i or disconnects.
 */
package sdk.main.core

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * As a Kotlin object it is one instance per process, and its launch calls run on the private scope
 * below: Dispatchers.Default with a SupervisorJob, so one failing collector does not cancel the
 * others.
 */
object MqttController : DefaultLifecycleObserver, CoroutineScope {

    private lateinit var app: Application
    private lateinit var mqttClient: E4.e_2
    private lateinit var courierService: MqttService
    /**
     * Guards init so that a second call only logs and returns.
     */
    private var initialized = false
    private val scope = CoroutineScope(
        Dispatchers.Default + SupervisorJob()
    )

    // configuration state and active flag
    private val configState = MutableStateFlow(ConnectionConfig())
    /**
     * Starts false; startCollecting drops the first combined value, so only pause and resume calls
     * made after that reach the client.
     */
    private val active = MutableStateFlow(false)

    // userId state
    private val userIdState = MutableStateFlow<String?>(null)

    // deviceId state
    private val deviceIdState = MutableStateFlow<String?>(null)
    /**
     * Recomputed on every read from the current appKey and device id; it is null when either is
     * missing, and callers then use the literal clientId.
     */
    private val deviceIdValue: String? get() = buildDeviceId(deviceIdState.value)

    // topic built from userId/deviceId, debounced and held as state
    private val topicFlow = getTopicFlow().debounce(100L).stateIn(this, SharingStarted.Eagerly, null)
    /**
     * Not cached: it is a cold flow, and startCollecting collects it once.
     */
    private val configActiveFlow = getConfigActiveFlow()

    /**
     * Starts at INITIALISED until the first client event overwrites it with mqttClient.f().
     */
    private val connectionStateFlow = MutableStateFlow(N4.a_2.INITIALISED)
    private val mqttEventListener = object : T4.b_2 {
        override fun a(mqttEvent: T4.c_2) {
            SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: Received event: $mqttEvent")
            // Refreshed on every event, whatever its type; the StateFlow emits only when the value
            // differs, and only then does the collector re-run updateTopicState.
            connectionStateFlow.value = mqttClient.f()
            when (mqttEvent) {
                is T4.c_2.g_2 -> {
                    mqttEvent.c().printStackTrace()
                }
                else -> Unit
            }
        }
    }
    private val topicHelper = X6.a_2()

    /**
     * scope is declared above topicFlow, so it already exists when stateIn reads this context
     * during object initialization.
     */
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    private fun getConfigActiveFlow() =
        combine(configState, active) { config, isActive ->
            config to isActive
        }

    private fun getTopicFlow() =
        combine(userIdState, deviceIdState) { userId: String?, deviceId: String? ->
            buildTopic(userId, deviceId)
        }

    /**
     * If appKey parses to 42 and the device id is abc, the result is ANDROID_42_abc. The debug
     * line is written even when the result is null.
     */
    private fun buildDeviceId(deviceId: String?): String? {
        val appUid = SdkCore.getInstance()?.config?.appKey?.let { NumberUtils.parseLong(it) }
        SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: DEVICE ID: ANDROID_${appUid}_${deviceId}")
        return if (appUid != null && deviceId != null) {
            "ANDROID_${appUid}_${deviceId}"
        } else null
    }

    /**
     * The user id wins over the device id. With appKey 42, user u1 gives IN_APP/42/Uu1 whatever
     * the device id, and with no user id, device d1 gives IN_APP/42/Ad1. The raw device id is used
     * here, not buildDeviceId's form.
     */
    private fun buildTopic(userId: String?, deviceId: String?): String? {
        val id = if (userId != null) {
            "U$userId"
        } else if (deviceId != null) {
            "A$deviceId"
        } else null
        val appUid = SdkCore.getInstance()?.config?.appKey?.let { NumberUtils.parseLong(it) }
        SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: TOPIC: IN_APP/$appUid/$id")
        return if (appUid != null && id != null) {
            "IN_APP/${appUid}/$id"
        } else null
    }

    private fun initMqttClient() {
        val logger = G4.a_2.a
        val connectionOptionsModifier = object : D4.a_2 {
            override fun a(
                connectOptions: Z4.c_2,
                isFromTopic: Boolean
            ): Z4.c_2 =
                connectOptions.p().s(configState.value.connectValue()).a()
        }
        val middlewares: List<Nothing> = emptyList()
        val reconnect = F4.c_2.a_2(100, false)
        val capabilities = u5.g_2.a.a(app, u5.f_2())
        val connectAttempt = F4.a_2(
            keepAliveConfig = Z4.a_2(1, 9, 2, 10, capabilities),
            checkIntervalSeconds = 30,
            timeoutSeconds = 45,
            ttlSeconds = 60L,
            cleanupIntervalSeconds = 10L,
        )
        val connectionFactory =
            u5.g_2.a.b(app, u5.f_2())
        val config = G4.b_2(
            logger = logger,
            connectionOptionsModifier = connectionOptionsModifier,
            eventHandler = mqttEventListener,
            connectionFactory = connectionFactory,
            middlewares = middlewares,
            reconnectPolicy = reconnect,
            connectAttemptConfig = connectAttempt,
        )
        // courierService is built from mqttClient, so this order must stay; both lateinit fields
        // are set only here, and touching them before init throws.
        mqttClient = K4.d_2.a.a(app, config)
        courierService = l4.a_2(l4.a_2.a_3(mqttClient, listOf(u4.c_2()), listOf(t4.b_2()), logger)).a(MqttService::class.java)
    }


    fun init(context: Context) {
        if (initialized) {
            SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: initialized before!")
            return
        }
        initialized = true
        SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: init connection ")

        // Requires a context whose applicationContext is an Application, or the cast throws.
        app = context.applicationContext as Application
        // The ids are stored before the client is built, so deviceIdValue below already holds the
        // SDK's device id.
        updateUserId(SdkCore.getInstance()?.userId)
        updateDeviceId(SdkCore.getInstance()?.deviceId)
        initMqttClient()

        val config = configState.value
        val clientId = deviceIdValue ?: "clientId"
        mqttClient.i(ConnectionConfigMapper.toConnectOptions(config, clientId))

        // subscribe to the app config topic for dynamic configuration
        val appUid = SdkCore.getInstance()?.config?.appKey?.let { NumberUtils.parseLong(it) }
        // Without a parsable appKey no config topic is used, but the client setup above still
        // stands.
        if (appUid != null) {
            val appConfigTopic = "APP_CONFIG/$appUid"
            SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: connect to config topic: $appConfigTopic")

            mqttClient.k(appConfigTopic to l4.d_2.TWO)

            mqttClient.e(appConfigTopic, object : M4.a_2 {
                override fun a(mqttMessage: N4.b_2) {
                    try {
                        // The bytes are decoded as UTF-8. Any other payload type, invalid JSON or
                        // a failure inside applyConfig lands in the catch and is only logged.
                        val payload = (mqttMessage.a() as l4.b_2.a_2).a().let { String(it) }
                        val json = JSONObject(payload)
                        SdkCore.getInstance().logger.info("[MQTT_CONTROLLER] dynamic config received $json")
                        SdkCore.getInstance().configManager.applyConfig(json, false)
                    } catch (e: Exception) {
                        SdkCore.getInstance().logger.info("[MQTT_CONTROLLER] dynamic config failed to parse ... ")
                    }
                }
            })
        }
    }

    /**
     * Call after init. Each call launches three new collectors, and the two StateFlow collectors
     * run updateTopicState at once with their current values.
     */
    fun startCollecting() {
        topicFlow.collectFlow {
            updateTopicState(isFromTopic = true)
        }

        connectionStateFlow.collectFlow {
            updateTopicState(isFromTopic = false)
        }

        // The first value is the state that init connected in; later ones follow pause and resume.
        configActiveFlow.drop(1).collectFlow { value ->
            val (config, isActive) = value as Pair<*, *>
            // After pause and then resume, the first change leads to disconnect() and the second
            // to mqttClient.i with the latest config and device id.
            if (isActive == true) {
                mqttClient.i(ConnectionConfigMapper.toConnectOptions(config as ConnectionConfig, deviceIdValue ?: "clientId"))
            } else {
                mqttClient.disconnect()
            }
        }
    }

    /**
     * Launches on this object's scope, so the caller returns at once; collecting a StateFlow never
     * completes on its own.
     */
    private fun Flow<*>.collectFlow(
        action: suspend (value: Any?) -> Unit,
    ) {
        launch {
            this@collectFlow.collect { action(it) }
        }
    }

    private fun updateTopicState(isFromTopic: Boolean) {
        SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: topicAndConnectionStateChanged....")
        // While the client is not CONNECTED, a topic change is not acted on here; it is picked up
        // when a later connection-state change calls in again.
        if (connectionStateFlow.value == N4.a_2.CONNECTED) {
            try {
                val topic = topicFlow.value
                if (topic != null) {
                    topicHelper.d()
                    // Messages on the topic are in-app messages, until a new topic replaces it.
                    topicHelper.a(launch {
                        // Each received batch goes to iamModule.addMessages, and it is dropped if
                        // there is no SDK instance.
                        courierService.receive(topic).collect { SdkCore.getInstance()?.iamModule?.addMessages(it) }
                    })
                }
            } catch (e: Exception) {
                // Only setup errors are caught here; failures inside the launched receive go to
                // the scope instead.
                e.printStackTrace()
            }
        }
    }

    /**
     * Setting the same value again emits nothing, so repeated pauses trigger a single disconnect.
     */
    fun pause() {
        active.value = false
    }

    fun resume() {
        active.value = true
    }

    /**
     * A new device id changes the topic only when no user id is set; the client id picks it up on
     * the next mqttClient.i call.
     */
    fun updateDeviceId(deviceId: String?) {
        SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: updatedDeviceId: $deviceId")
        deviceIdState.value = deviceId
    }

    fun updateUserId(userId: String?) {
        SdkCore.getInstance()?.logger?.debug("[MQTT_CONTROLLER] Connection: updatedUserId: $userId")
        // Topic changes pass the 100 ms debounce on topicFlow, so quick successive id updates
        // settle into one topic.
        userIdState.value = userId
    }
}
