/*
 * Holds the in-app messages received, keyed by id, and shows each one as a themed dialog over the
 * last resumed activity. addMessages stores the messages and then asks flows to process them.
 * display moves showing onto the main thread, and the resumed activity comes from this class's own
 * lifecycle callback or from InTrackCore.start. Outcomes are reported to the config's
 * InAppMessageListener.
 */
package sdk.main.core

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import model.InAppTheme
import model.InTrackConfig
import org.json.JSONArray
import org.json.JSONTokener

/**
 * In-app messaging: keeps the messages received, hands them to [flows] to be triggered, and shows
 * them over the resumed activity.
 */
class IamModule(private val config: InTrackConfig) : Application.ActivityLifecycleCallbacks {
    /**
     * A concurrent map, so the main thread and other threads can read and write it. A message
     * arriving with an id already present replaces the earlier one.
     */
    val parsedMessages: MutableMap<String, InAppMessage> = ConcurrentHashMap()
    val flows = ModuleIAMFlows(this)
    private var activity = WeakReference<Activity>(null)

    /** Takes one message or an array of them as JSON. */
    fun addMessages(json: String) {
        val value = JSONTokener(json).nextValue()
        // A lone object is wrapped into a one-element array. For example, "{...}" gives one
        // message and "[{...},{...}]" gives two.
        val messages = value as? JSONArray ?: JSONArray().put(value)
        for (i in 0 until messages.length()) {
            // A missing "id" or an element that is not an object throws. Messages already stored
            // stay stored, but processMessages is not reached.
            val message = InAppMessage.fromJson(messages.getJSONObject(i))
            parsedMessages[message.id] = message
        }
        flows.processMessages()
    }

    fun display(message: InAppMessage) {
        // Posting to the main looper lets callers on any thread ask for a dialog, because the
        // views below must be built on the main thread.
        Handler(Looper.getMainLooper()).post { show(message) }
    }

    private fun show(message: InAppMessage) {
        val listener = config.inAppMessageListener
        val activity = activity.get()
        // A null reference means no activity has resumed yet or the activity was collected. In
        // either case, as with a finishing activity, only onError is reported, with the message
        // id.
        if (activity == null || activity.isFinishing) {
            listener?.onError(InAppMessageListener.ErrorType.NO_ACTIVITY, message.id)
            return
        }
        val theme = config.inAppDefaultTheme ?: InAppTheme()
        val dialog = Dialog(activity)
        // This local extension styles the Button too, because Button is a TextView.
        fun TextView.style(text: String, color: String) = apply {
            this.text = text
            // Color.parseColor throws IllegalArgumentException for text that is not a colour, so
            // theme strings must be in #RRGGBB form.
            setTextColor(Color.parseColor(color))
            typeface = theme.font.typeface
        }
        val action = Button(activity).style(message.actionLabel, theme.actionLabelColor)
        action.setBackgroundColor(Color.parseColor(theme.actionBgColor))
        // A click dismisses the dialog, so the listener hears onMessageClick and then
        // onMessageDismiss.
        action.setOnClickListener {
            listener?.onMessageClick(message)
            dialog.dismiss()
        }
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(Color.parseColor(theme.bgColor))
        layout.addView(TextView(activity).style(message.title, theme.titleColor))
        layout.addView(TextView(activity).style(message.description, theme.descriptionColor))
        layout.addView(action)
        dialog.setContentView(layout)
        dialog.setOnDismissListener { listener?.onMessageDismiss(message) }
        dialog.show()
        // onMessageTrigger is called only after show() returns, so a message that fails earlier
        // never counts as triggered.
        listener?.onMessageTrigger(message)
    }

    override fun onActivityResumed(activity: Activity) {
        // A weak reference lets a destroyed activity be collected. Paused and stopped activities
        // are not cleared, so the last resumed one stays the target until another resumes.
        this.activity = WeakReference(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
