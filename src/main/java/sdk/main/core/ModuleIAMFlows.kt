/*
 * Tracks the lifecycle of activities, fragments and custom named screens, times how long each
 * screen stays resumed, and turns that timing and incoming events into triggers for in-app
 * messages. Lifecycle callbacks feed the screen state map, a ticker adds elapsed time to resumed
 * screens, and events go into a channel that is shared as a hot flow. processMessages builds one
 * trigger flow per parsed message, fed either by events or by the ticker and screen map, and calls
 * iamModule.display on each emission. Fragment callbacks are registered once per FragmentActivity
 * when it is created or started, and removed when it is destroyed.
 */
package sdk.main.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import cache.MessageCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import model.IamEvent
import model.UserDetails
import util.Clock
import util.StateMap

class ModuleIAMFlows(private val iamModule: IamModule) :
    Application.ActivityLifecycleCallbacks, IamEvents.Listener {
    private val cache = MessageCache()
    /**
     * Holds per-screen lifecycle state, time spent and data. An entry exists only between a
     * created call and a destroyed call, and the pause, start, stop and resume handlers change
     * nothing for a key that has no entry.
     */
    private val screenStates = StateMap<ScreenKey, ScreenState>(HashMap())
    private val eventFlow = Channel<IamEvent>()
    /**
     * The share starts eagerly with no replay, so events reach only collectors subscribed at send
     * time. A message flow built later does not see earlier events.
     */
    private val stateFlow = eventFlow.receiveAsFlow().shareIn(IamUtils.scope(), SharingStarted.Eagerly, 0)
    private val timeSpentFlow = MutableStateFlow(0L)
    private var lastTickTime = Clock.now()

    // On every tick, adds the elapsed time to resumed screens and, while the app is in the foreground, to the total.
    @Keep
    private val clockObserver: Job = IamUtils.scope().launch(Dispatchers.Default) {
        // lastTick moves for every screen, resumed or not, so time spent paused or stopped is
        // never added later. Only the span since the previous tick counts.
        IamUtils.ticker().collectLatest { tick ->
            for ((_, state) in screenStates) {
                if (state.state.isAtLeast(Lifecycle.State.RESUMED)) {
                    state.timeSpent = state.timeSpent + (tick - state.lastTick)
                }
                state.lastTick = tick
            }
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val delta = tick - lastTickTime
                timeSpentFlow.value = timeSpentFlow.value + delta
            }
            // This is updated even in the background, so after a return to the foreground the
            // total grows only from the next tick and leaves out the time away.
            lastTickTime = tick
        }
    }
    /**
     * Holds one callbacks object per activity instance, so an activity that is created and then
     * started registers only once.
     */
    private val fragmentObservers: MutableMap<FragmentActivity, FragmentCallbacks> =
        HashMap<FragmentActivity, FragmentCallbacks>()
    private var filteredSegments: List<Flow<InAppMessage>> = ArrayList<Flow<InAppMessage>>()
    private var messageJobs: List<Job?> = ArrayList<Job?>()
    private lateinit var collectScope: CoroutineScope
    private var pendingJobs: List<Job> = ArrayList<Job>()

    /**
     * Maps fragment events onto the same screen handlers used for activities. View creation and
     * view destruction stand for screen creation and destruction, so a fragment whose view is
     * rebuilt starts again from a fresh entry. Every callback does nothing while
     * IamUtils.isEnabled is false.
     */
    private inner class FragmentCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentPaused(fm: FragmentManager, fragment: Fragment) {
            if (!IamUtils.isEnabled) return
            onScreenPaused(IamUtils.screenKeyFor(fragment))
        }

        override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
            if (!IamUtils.isEnabled) return
            onScreenResumed(IamUtils.screenKeyFor(fragment))
        }

        override fun onFragmentStarted(fm: FragmentManager, fragment: Fragment) {
            if (!IamUtils.isEnabled) return
            onScreenStarted(IamUtils.screenKeyFor(fragment))
        }

        override fun onFragmentStopped(fm: FragmentManager, fragment: Fragment) {
            if (!IamUtils.isEnabled) return
            onScreenStopped(IamUtils.screenKeyFor(fragment))
        }

        override fun onFragmentViewCreated(
            fm: FragmentManager,
            fragment: Fragment,
            v: View,
            savedInstanceState: Bundle?,
        ) {
            if (!IamUtils.isEnabled) return
            onScreenCreated(IamUtils.screenKeyFor(fragment))
        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, fragment: Fragment) {

            if (!IamUtils.isEnabled) return
            onScreenDestroyed(IamUtils.screenKeyFor(fragment))
        }
    }

    private fun registerFragmentCallbacks(act: FragmentActivity) {
        if (!fragmentObservers.containsKey(act)) {
            val callbacks = FragmentCallbacks()
            fragmentObservers[act] = callbacks
            // The true flag also registers for child fragments, recursively.
            act.supportFragmentManager.registerFragmentLifecycleCallbacks(callbacks, true)
        }
    }

    private fun unregisterFragmentCallbacks(act: FragmentActivity) {
        val removed = fragmentObservers.remove(act)
        if (removed != null) {
            act.supportFragmentManager.unregisterFragmentLifecycleCallbacks(removed)
        }
    }

    private fun updateScreenData(screen: ScreenKey, screenData: Map<String?, Any?>?) {
        // Data is set only on a screen that already has an entry.
        screenStates[screen]?.updateData(screenData)
        SdkCore.getInstance()?.logger?.debug("[ModuleIAMFlows] updateScreenData ${screen.name}")
    }

    override fun onEvent(
        key: String,
        segmentation: Map<String, Any>?,
        userDetails: UserDetails?,
        instant: EventTime.Instant,
        processedSegmentation: Boolean,
        isSystemEvent: Boolean,
    ) {
        try {

            // A null segmentation becomes an empty map. The instant, processedSegmentation and
            // isSystemEvent values are not carried into the event.
            val event = IamEvent(key, segmentation ?: HashMap<String, Any>(), userDetails)
            // trySend does not suspend. On this rendezvous channel it hands the event over only if
            // the sharing coroutine is waiting to receive.
            eventFlow.trySend(event)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun navigateToCustomScreen(customScreen: String, screenData: Map<String?, Any?>?) {
        val screen = IamUtils.screenKeyFor(customScreen)
        SdkCore.getInstance()?.logger?.debug("[ModuleIAMFlows] custom navigation to ${screen}")

        // Keys are copied first because onScreenDestroyed removes entries during the loop. Every
        // named screen is torn down, including the target if it is one, so the target is then
        // rebuilt below from CREATED.
        for (key in screenStates.keys.toTypedArray()) {
            if (key.type == ScreenType.NamedScreen) {
                onScreenPaused(key)
                onScreenStopped(key)
                onScreenDestroyed(key)
            }
        }

        if (screenStates[screen] == null) {
            onScreenCreated(screen)
        }

        // A comparison with false holds only when an entry exists and sits below the state, so
        // these steps raise a screen only as far as needed.
        if (screenStates[screen]?.state?.isAtLeast(Lifecycle.State.STARTED) == false) {
            onScreenStarted(screen)
        }

        if (screenStates[screen]?.state?.isAtLeast(Lifecycle.State.RESUMED) == false) {
            onScreenResumed(screen)
        }

        updateScreenData(screen, screenData)
    }

    fun onScreenCreated(key: ScreenKey) {
        // Replaces any existing entry, which discards its time spent and data.
        screenStates[key] = ScreenState(state = Lifecycle.State.CREATED)
        SdkCore.getInstance()?.logger?.debug("[ModuleIAMFlows] onCreated ${key.name}")
    }

    fun onScreenDestroyed(key: ScreenKey) {
        screenStates.remove(key)
        SdkCore.getInstance()?.logger?.debug("[ModuleIAMFlows] onDestroyed ${key.name}")
    }

    fun onScreenPaused(key: ScreenKey) {
        screenStates[key]?.state = Lifecycle.State.STARTED
        SdkCore.getInstance()?.logger?.debug("[ModuleIAMFlows] onPaused ${key.name}")
    }

    fun onScreenResumed(key: ScreenKey) {
        screenStates[key]?.let { screenState ->
            screenState.lastTick = Clock.now()
            screenState.state = Lifecycle.State.RESUMED

            // Every parsed message is recorded on each resume of any tracked screen, not only the
            // messages tied to that screen.
            iamModule.parsedMessages.forEach { (_, message) ->
                cache.record(message)
            }
        }
        SdkCore.getInstance()?.logger?.debug("[ModuleIAMFlows] onResumed ${key.name}")

    }

    fun onScreenStarted(key: ScreenKey) {
        screenStates[key]?.state = Lifecycle.State.STARTED
        SdkCore.getInstance()?.logger?.debug("[ModuleIAMFlows] onStarted ${key.name}")
    }

    fun onScreenStopped(key: ScreenKey) {
        screenStates[key]?.state = Lifecycle.State.CREATED
        SdkCore.getInstance()?.logger?.debug("[ModuleIAMFlows] onStopped ${key.name}")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!IamUtils.isEnabled) return
        onScreenCreated(IamUtils.screenKeyFor(activity))
        if (activity is FragmentActivity) {
            registerFragmentCallbacks(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (!IamUtils.isEnabled) return
        onScreenDestroyed(IamUtils.screenKeyFor(activity))
        if (activity is FragmentActivity) {
            unregisterFragmentCallbacks(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (!IamUtils.isEnabled) return
        onScreenPaused(IamUtils.screenKeyFor(activity))
    }

    override fun onActivityResumed(activity: Activity) {
        if (!IamUtils.isEnabled) return
        onScreenResumed(IamUtils.screenKeyFor(activity))
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (!IamUtils.isEnabled) return
    }

    override fun onActivityStarted(activity: Activity) {
        if (!IamUtils.isEnabled) return
        onScreenStarted(IamUtils.screenKeyFor(activity))
        // The map check in registerFragmentCallbacks prevents a second registration after
        // onActivityCreated.
        if (activity is FragmentActivity) {
            registerFragmentCallbacks(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (!IamUtils.isEnabled) return
        onScreenStopped(IamUtils.screenKeyFor(activity))
    }

    fun processMessages() {
        SdkCore.getInstance()?.logger?.info("[ModuleIAMFlows] start processing messages ${iamModule.parsedMessages}")

        if (iamModule.parsedMessages.isEmpty()) {
            IamUtils.markIdle()
        } else {
            IamUtils.markBusy()
        }

        // Earlier collectors are cancelled before new ones start, so a repeat call replaces the
        // triggers rather than adding to them.
        for (job in messageJobs) {
            job?.cancel()
        }
        if (::collectScope.isInitialized) {
            collectScope.cancel()
        }
        // A SupervisorJob keeps one failing collector from cancelling the others.
        collectScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        val iamBuffers = iamModule.parsedMessages.map { (_, message) ->
            createFlow(message)
        }
        filteredSegments = iamBuffers
        messageJobs = iamBuffers.map { segment ->
            collectScope.launch(Dispatchers.Default) {
                // collectLatest cancels a display block that is still running when the same
                // message triggers again.
                segment.collectLatest { message ->
                    iamModule.display(message)
                }
            }
        }
    }

    /**
     * Emits the message each time its trigger matches: an event of its name, or its screen once
     * resumed for the time spent that it asks.
     */
    private fun createFlow(message: InAppMessage?): Flow<InAppMessage> {
        if (message == null) return emptyFlow()
        // For an event-triggered message, each event whose key equals message.event emits the
        // message itself, not the event.
        if (message.screen == null) return stateFlow.filter { it.key == message.event }.map { message }
        // On each tick this checks whether any resumed screen with the message's screen name has
        // reached the required time. distinctUntilChanged and the filter pass only changes to
        // true, including a first value of true. With timeSpent 5000 and accumulated values 3000,
        // 6000 and 7000, it emits at 6000 only, and emits again only after the check turns false
        // and then true once more.
        return IamUtils.ticker().map {
            screenStates.any { (key, state) ->
                key.name == message.screen && state.state.isAtLeast(Lifecycle.State.RESUMED) &&
                    state.timeSpent >= message.timeSpent
            }
        }.distinctUntilChanged().filter { it }.map { message }
    }
}
