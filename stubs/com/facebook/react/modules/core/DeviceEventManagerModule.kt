// Stand-in for React Native's DeviceEventManagerModule: the emitter through which native code sends
// events to JS. The host (here the example or a test) sets it as the context's jsModule.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter : JavaScriptModule {
        fun emit(eventName: String, data: Any?)
    }
}
