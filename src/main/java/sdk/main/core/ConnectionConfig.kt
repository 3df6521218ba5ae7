package sdk.main.core

/** Where the MQTT connection goes: the broker of the config. */
data class ConnectionConfig(private val serverUri: String = SdkCore.getInstance().config.mqttServerUri) {
    fun connectValue() = serverUri
}

object ConnectionConfigMapper {
    fun toConnectOptions(config: ConnectionConfig, clientId: String) = Z4.c_2(config.connectValue(), clientId)
}
