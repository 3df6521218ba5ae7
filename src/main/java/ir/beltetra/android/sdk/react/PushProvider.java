package ir.beltetra.android.sdk.react;

/** The push services whose tokens the SDK registers. */
enum PushProvider {
    FCM,
    HMS
}
