package sdk.main.core

import androidx.lifecycle.Lifecycle
import util.Clock

enum class ScreenType { Activity, Fragment, NamedScreen }

data class ScreenKey(val name: String, val type: ScreenType)

/** A screen's lifecycle state, the time it has spent resumed and the data given with it. */
class ScreenState(
    var state: Lifecycle.State,
    var timeSpent: Long = 0,
    var lastTick: Long = Clock.now(),
) {
    var data: Map<String?, Any?>? = null
        private set

    fun updateData(screenData: Map<String?, Any?>?) {
        data = screenData
    }
}
