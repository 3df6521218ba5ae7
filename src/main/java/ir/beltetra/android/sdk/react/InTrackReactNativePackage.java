package ir.beltetra.android.sdk.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** What React Native calls to start the SDK's bridge: the app adds it to its packages. */
public class InTrackReactNativePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new InTrackReactNative(reactContext));
    }
}
