/*
 * Gives the SDK package its own push handler type and message interface.
 */
package ir.beltetra.android.sdk;

import sdk.main.core.PushHandler;

public abstract class InTrackPush extends PushHandler {

    public interface Message extends sdk.main.core.PushHandler.Message {}
}
