package util

import java.util.concurrent.ConcurrentHashMap

/** A map of states that the main thread changes while the clock walks it on another thread. */
class StateMap<K : Any, V : Any>(map: MutableMap<K, V>) : MutableMap<K, V> by ConcurrentHashMap(map)
