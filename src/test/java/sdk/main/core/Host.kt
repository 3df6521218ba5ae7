package sdk.main.core

import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import ir.beltetra.android.sdk.react.InTrackReactNative
import ir.beltetra.android.sdk.react.InTrackReactNativePackage
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does React Native's part: the context, the module from the package, and what JS receives. */
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val context = ReactApplicationContext(app)
    val received = ArrayList<Pair<String, ReadableMap>>()
    val module: InTrackReactNative

    init {
        SdkCore.instance = null // the process outlives each test's app
        context.jsModule = RCTDeviceEventEmitter { name, data -> received += name to data as ReadableMap }
        module = InTrackReactNativePackage().createNativeModules(context)[0] as InTrackReactNative
    }

    fun init(vararg params: Any?): Any? {
        var result: Any? = null
        module.init(WritableNativeMap(*params)) { result = it }
        return result
    }

    fun stored() = File(app.filesDir, "intrack_events.jsonl").readLines().map(::JSONObject)
}

/** Runs the main looper until the condition holds, for up to ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** Debian's mosquitto on a free loopback port, logging what it does. */
class Broker : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    val uri = "tcp://localhost:$port"
    val log = StringBuffer()
    private val process = ProcessBuilder("mosquitto", "-v", "-p", "$port").redirectErrorStream(true).start()

    init {
        thread(isDaemon = true) { runCatching { process.inputStream.bufferedReader().forEachLine { log.appendLine(it) } } }
        waitFor { runCatching { Socket("localhost", port).close() }.isSuccess }
    }

    /** Publishes as a retained message, which a later subscriber gets too. */
    fun publish(topic: String, payload: String) = MqttClient(uri, "test", MemoryPersistence()).run {
        connect()
        publish(topic, payload.toByteArray(), 1, true)
        disconnect()
        close()
    }

    override fun close() = process.destroy()
}
