/*
 * Shared helpers for in-app messaging: a background coroutine scope, a 250 ms clock flow, screen
 * keys for activities, fragments and named screens, and a busy flag that can be read across
 * threads. The enabled check and screen naming read the running core's config, so both work before
 * init.
 */
package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import util.Clock

object IamUtils {
    private const val TICK_MILLIS = 250L
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** True while there are in-app messages to process. */
    @Volatile
    var busy = false
        private set

    /**
     * This is false before init, because a null core makes the comparison fail.
     */
    val isEnabled get() = SdkCore.getInstance()?.config?.inAppMessagingEnabled == true

    fun scope() = scope

    /**
     * This is a cold flow. Each collector gets its own loop, which emits the current time every
     * TICK_MILLIS until the collector is cancelled.
     */
    fun ticker() = flow {
        while (true) {
            emit(Clock.now())
            delay(TICK_MILLIS)
        }
    }

    fun screenKeyFor(activity: Activity) = ScreenKey(nameOf(activity.javaClass), ScreenType.Activity)

    fun screenKeyFor(fragment: Fragment) = ScreenKey(nameOf(fragment.javaClass), ScreenType.Fragment)

    fun screenKeyFor(customScreen: String) = ScreenKey(customScreen, ScreenType.NamedScreen)

    fun markIdle() {
        busy = false
    }

    fun markBusy() {
        busy = true
    }

    /**
     * Only an explicit false gives the full class name. For example, a class a.b.Home is named
     * "a.b.Home" in that case and "Home" otherwise, including before init.
     */
    private fun nameOf(type: Class<*>) =
        if (SdkCore.getInstance()?.config?.autoTrackingUseShortName == false) type.name else type.simpleName
}
