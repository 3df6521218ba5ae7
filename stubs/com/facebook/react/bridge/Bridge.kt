// Stand-in for React Native's bridge (com.facebook.react.bridge): only the types and members that
// InTrackReactNative, its package and the example call. Maps and arrays are plain Java collections;
// the context keeps lifecycle listeners, the current activity and the JS module that hears events.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

annotation class ReactMethod

interface JavaScriptModule

interface NativeModule {
    fun getName(): String
}

interface LifecycleEventListener {
    fun onHostResume()
    fun onHostPause()
    fun onHostDestroy()
}

fun interface Callback {
    fun invoke(vararg args: Any?)
}

fun interface Promise {
    fun resolve(value: Any?)
}

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean
    fun nextKey(): String
}

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getType(name: String): ReadableType
    fun getString(name: String): String?
    fun getDouble(name: String): Double
    fun getBoolean(name: String): Boolean
    fun getMap(name: String): ReadableMap?
    fun keySetIterator(): ReadableMapKeySetIterator
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
}

interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String?
    fun getBoolean(index: Int): Boolean
    fun getMap(index: Int): ReadableMap?
}

private fun typeOf(value: Any?) = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap -> ReadableType.Map
    else -> ReadableType.Array
}

private fun toJava(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is JavaOnlyArray -> value.values.map(::toJava)
    else -> value
}

open class JavaOnlyMap(vararg keysAndValues: Any?) : WritableMap {
    private val map = HashMap<String, Any?>()

    init {
        for (i in keysAndValues.indices step 2) map[keysAndValues[i] as String] = keysAndValues[i + 1]
    }

    override fun hasKey(name: String) = map.containsKey(name)
    override fun getType(name: String) = typeOf(map[name])
    override fun getString(name: String) = map[name] as String?
    override fun getDouble(name: String) = (map[name] as Number).toDouble()
    override fun getBoolean(name: String) = map[name] as Boolean
    override fun getMap(name: String) = map[name] as ReadableMap?
    override fun putString(key: String, value: String?) { map[key] = value }
    override fun toHashMap() = HashMap(map.mapValues { toJava(it.value) })
    override fun toString() = map.toString()
    override fun keySetIterator() = object : ReadableMapKeySetIterator {
        private val keys = map.keys.iterator()
        override fun hasNextKey() = keys.hasNext()
        override fun nextKey() = keys.next()
    }

    companion object {
        @JvmStatic
        fun of(vararg keysAndValues: Any?) = JavaOnlyMap(*keysAndValues)
    }
}

class NoSuchKeyException(name: String) : RuntimeException(name)

/** The map that JS calls hand in: reading a map under a missing key throws. */
class WritableNativeMap(vararg keysAndValues: Any?) : JavaOnlyMap(*keysAndValues) {
    /**
     * Only getMap throws NoSuchKeyException for a missing key here; getString gives null and the
     * other getters fail on the cast. React Native's native maps throw NoSuchKeyException for a
     * missing key in any getter.
     */
    override fun getMap(name: String) = if (hasKey(name)) super.getMap(name) else throw NoSuchKeyException(name)
}

class JavaOnlyArray(vararg values: Any?) : ReadableArray {
    val values = values.toList()

    override fun size() = values.size
    override fun getString(index: Int) = values[index] as String?
    override fun getBoolean(index: Int) = values[index] as Boolean
    override fun getMap(index: Int) = values[index] as ReadableMap?
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    private val listeners = ArrayList<LifecycleEventListener>()
    var currentActivity: Activity? = null
        private set
    /** Stands for the JS side: the module that the app's JavaScript registers for events. */
    var jsModule: JavaScriptModule? = null

    fun addLifecycleEventListener(listener: LifecycleEventListener) {
        listeners.add(listener)
    }

    fun onHostResume(activity: Activity?) {
        currentActivity = activity
        listeners.forEach { it.onHostResume() }
    }

    /**
     * Returns the one module the host set, whatever type is asked for, and throws if none is set
     * or its type differs; React Native instead gives an instance of the requested interface.
     */
    fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = type.cast(jsModule)!!
}

class ReactApplicationContext(context: Context) : ReactContext(context)

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = reactContext.currentActivity
}
