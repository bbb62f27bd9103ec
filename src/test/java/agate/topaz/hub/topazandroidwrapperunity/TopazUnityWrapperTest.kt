package agate.topaz.hub.topazandroidwrapperunity

import agate.topaz.hub.hostActivity
import agate.topaz.hub.idle
import agate.topaz.hub.initFor
import agate.topaz.hub.topazhubsdk.R
import agate.topaz.hub.unityMessages
import android.content.Context
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopazUnityWrapperTest {

    @Test
    fun initThenShowOverlayOpensTheBundledMenu() {
        val activity = hostActivity()
        activity.getSharedPreferences("token-agateid", Context.MODE_PRIVATE).edit().putString("token-agateid", "tok-1").commit()
        val wrapper = TopazUnityWrapper()
        wrapper.initFor(activity)
        wrapper.ShowOverlay()
        idle()

        val view = wrapper.topazHub.view!!
        assertEquals(3, view.findViewById<LinearLayout>(R.id.button_container).childCount)
        assertEquals("V.1.0.5.0-ESS", view.findViewById<TextView>(R.id.txtVersion).text)
        val web = shadowOf(view.findViewById<WebView>(R.id.webView1))
        assertEquals("https://hub.orbit.example/news?gameId=game-1", web.lastLoadedUrl)
        assertEquals("tok-1", web.lastAdditionalHttpHeaders["Authorization"])
        assertTrue(unityMessages().containsAll(listOf("OnInitialize(true)", "InternalOnInitializedHub()", "InternalOnOverlayIsOpened()")))
    }
}
