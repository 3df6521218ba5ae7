/*
 * Tests in-app messaging through the React Native module without a broker. Messages are handed
 * straight to the SDK's iamModule, and JS events, navigation calls or Robolectric activity and
 * fragment lifecycles trigger them. A shown message is read back as the latest Robolectric
 * dialog's content layout. Each test gets a new Host, which clears the SDK singleton first.
 */
package sdk.main.core

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InAppTest {
    private val host = Host()
    private val theme = JavaOnlyMap.of(
        "titleColor", "#FF0000", "bgColor", "#000000", "actionLabelColor", "#FFFFFF", "actionBgColor", "#0000FF", "font", "",
    )

    /**
     * Extra params go after the defaults, and the map stores pairs in order, so passing a default
     * key again makes the later value win.
     */
    private fun init(vararg params: Any?) = host.init(
        "appKey", "42", "enableInAppMessaging", true, "inAppMessagingActivityAndFragmentAutoTracking", true,
        "inAppDefaultTheme", theme, *params,
    )

    private fun give(json: String) {
        SdkCore.getInstance().iamModule.addMessages(json)
        Thread.sleep(300) // the collectors start on another thread
    }

    /**
     * Gives null when no dialog was shown or its content has no child, but throws
     * ClassCastException if that child is not a LinearLayout.
     */
    private fun shown() = ShadowDialog.getLatestDialog()?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as LinearLayout?

    private fun nothingShown() {
        // An absence can't be awaited, so this sleeps first; waitFor { true } then idles the main
        // looper once, so any pending show runs before the check.
        Thread.sleep(600)
        waitFor { true }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun anEventOrAScreenShowsItsMessageInTheThemeAndJsHearsWhatBecomesOfIt() {
        init()
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        give("""[{"id": "m1", "title": "Sale", "description": "20% off", "actionLabel": "Shop", "event": "purchase"},
                 {"id": "m2", "title": "Your cart", "screen": "Cart"}]""")
        // refund matches neither message (m1 waits for purchase, m2 only for the Cart screen), so
        // nothing is expected to appear.
        host.module.event(JavaOnlyArray("refund", JavaOnlyMap.of()))
        nothingShown()

        host.module.event(JavaOnlyArray("purchase", JavaOnlyMap.of()))
        waitFor { shown() != null }
        val layout = shown()!!
        val title = layout.getChildAt(0) as TextView
        assertEquals("Sale", title.text)
        assertEquals(Color.RED, title.currentTextColor)
        assertEquals(Color.BLACK, (layout.background as ColorDrawable).color)
        assertEquals(listOf("IN_APP_TRIGGER" to "m1"), host.received.map { it.first to it.second.getString("id") })

        // Child 2 is the action view; clicking it is expected to send a click and then a dismiss,
        // three events in all.
        layout.getChildAt(2).performClick()
        waitFor { host.received.size == 3 }
        assertEquals(listOf("IN_APP_TRIGGER", "IN_APP_CLICK", "IN_APP_DISMISS"), host.received.map { it.first })

        host.module.recordNavigation("Cart", JavaOnlyMap.of())
        waitFor { (shown()?.getChildAt(0) as TextView?)?.text == "Your cart" }
    }

    @Test
    fun aScreenMessageWaitsForTheTimeSpentResumedNotPaused() {
        init()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // The activity is paused before the message arrives, so the wait should not start until
        // resume.
        activity.pause()
        give("""{"id": "m3", "title": "Still here?", "screen": "FragmentActivity", "timeSpent": 2000}""")
        nothingShown()

        activity.resume()
        // Roughly 500 ms resumed is under the message's 2000 ms timeSpent, so no dialog yet; the
        // waitFor below allows up to ten seconds.
        Thread.sleep(500)
        waitFor { true }
        assertNull(ShadowDialog.getLatestDialog())
        waitFor { shown() != null }
    }

    @Test
    fun fragmentsAreTrackedUnderFullNamesWhenAsked() {
        // With short names off, the fragment is expected under its full class name, which is the
        // screen m4 names.
        init("autoTrackingUseShortName", false)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        give("""{"id": "m4", "title": "Fragment", "screen": "sdk.main.core.CartFragment"}""")
        nothingShown()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, CartFragment()).commitNow()
        waitFor { shown() != null }
    }

    @Test
    fun withInAppOffNothingRunsAndWithoutAThemeItStillStarts() {
        host.init("appKey", "42", "inAppDefaultTheme", theme)
        assertNull(SdkCore.getInstance().iamModule)
        // The second Host clears the singleton again; init without inAppDefaultTheme is still
        // expected to return Success.
        assertEquals("Success", Host().init("appKey", "42", "enableInAppMessaging", true))
        assertNotNull(SdkCore.getInstance().iamModule)
    }
}

class CartFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View(context)
}
