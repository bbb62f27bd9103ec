/*
 * Checks the overlay side of the Unity wrapper without any server: the bundled menu opened by
 * ShowOverlay, reopening after the hub closed itself, the hub-only wrapper in topazhubsdk, and
 * calls made while both features are off. Each test starts a fresh wrapper through initFor and
 * reads the messages Unity received with unityMessages.
 */
package agate.topaz.hub.topazandroidwrapperunity

import agate.topaz.hub.hostActivity
import agate.topaz.hub.idle
import agate.topaz.hub.initFor
import agate.topaz.hub.topazhubsdk.R
import agate.topaz.hub.unityMessages
import android.content.Context
import android.widget.ImageView
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TopazUnityWrapperTest {

    @Test
    fun initThenShowOverlayOpensTheBundledMenu() {
        val activity = hostActivity()
        // The token is stored before Init so that the hub finds it. The test expects it back as
        // the Authorization header of the first page.
        activity.getSharedPreferences("token-agateid", Context.MODE_PRIVATE).edit().putString("token-agateid", "tok-1").commit()
        val wrapper = TopazUnityWrapper()
        wrapper.initFor(activity)
        // Init alone must not open the overlay.
        assertFalse("InternalOnOverlayIsOpened()" in unityMessages())
        wrapper.ShowOverlay()
        idle()

        val view = wrapper.topazHub.view!!
        // The bundled menu is expected to have three tabs, with the news page loaded first.
        assertEquals(3, view.findViewById<LinearLayout>(R.id.button_container).childCount)
        assertEquals("V.1.0.5.0-ESS", view.findViewById<TextView>(R.id.txtVersion).text)
        val web = shadowOf(view.findViewById<WebView>(R.id.webView1))
        assertEquals("https://hub.orbit.example/news?gameId=game-1", web.lastLoadedUrl)
        assertEquals("tok-1", web.lastAdditionalHttpHeaders["Authorization"])
        assertTrue(unityMessages().containsAll(listOf("OnInitialize(true)", "InternalOnInitializedHub()", "InternalOnOverlayIsOpened()")))
    }

    @Test
    fun showOverlayReopensWhenTheHubClosedItself() {
        val wrapper = TopazUnityWrapper()
        wrapper.initFor(hostActivity())
        wrapper.ShowOverlay()
        idle()
        // Closing from the hub's own button bypasses the wrapper, so the next ShowOverlay has to
        // notice that the overlay is closed.
        wrapper.topazHub.view!!.findViewById<ImageView>(R.id.btnClose).performClick()
        idle()
        assertFalse(wrapper.topazHub.CheckIfOverlayIsOpen())

        wrapper.ShowOverlay()
        idle()
        assertTrue(wrapper.topazHub.CheckIfOverlayIsOpen())
        val messages = unityMessages()
        // Before reopening, the wrapper tells Unity that the overlay was closed.
        assertEquals("ReceiveOverlayStateFromSDK(false)", messages[messages.size - 2])
        assertEquals("InternalOnOverlayIsOpened()", messages.last())
    }

    @Test
    fun theHubOnlyWrapperOpensNoOverlayAtInitAndShowByIndexAfterAnAliasOpensThatIndex() {
        val activity = hostActivity()
        // A different class with the same simple name, from the topazhubsdk package.
        val wrapper = agate.topaz.hub.topazhubsdk.TopazUnityWrapper()
        wrapper.Init(activity, activity, arrayOf("en"), arrayOf("English"), "en", "true", "DEV", "game-1",
            "openid profile", "https://game.example/callback", "Orbit Test", true, true)
        idle()
        assertFalse("InternalOnOverlayIsOpened()" in unityMessages())
        wrapper.ShowOverlayByTabAlias("events"); idle()
        wrapper.CloseOverlay(); idle()
        // The index is passed as a string. Index 2 of the bundled menu is expected to open the
        // community page, whatever the alias opened before.
        wrapper.ShowOverlayByIndex("2"); idle()
        assertEquals("https://hub.orbit.example/community?gameId=game-1",
            shadowOf(wrapper.topazHub.view!!.findViewById<WebView>(R.id.webView1)).lastLoadedUrl)
    }

    @Test
    fun callsWhileOverlayAndLoginAreDisabledOnlyLog() {
        val wrapper = TopazUnityWrapper()
        wrapper.initFor(hostActivity(), login = false, overlay = false)
        // With both features off, each call only logs. The five expected entries are two logged
        // during Init, then one for each call in call order.
        wrapper.ShowOverlay()
        wrapper.MinimizeOverlay()
        wrapper.DoUnityLogin()
        idle()
        assertEquals(listOf("OnInitialize(true)"), unityMessages())
        assertEquals(null, wrapper.topazHub.view)
        assertEquals(listOf("Overlay is disabled", "AgateAccount is disabled", "Overlay is disabled", "Overlay is disabled", "AgateAccount is disabled"),
            ShadowLog.getLogsForTag(wrapper.TAG).map { it.msg })
        // When the account is disabled, the getters return marker strings instead of null.
        assertFalse(wrapper.CheckLoginStateFromSDK())
        assertEquals("No Token - AgateAccount is disabled", wrapper.GetLoginTokenFromSDK())
        assertEquals("No Data - AgateAccount is disabled", wrapper.GetUserID())
        assertEquals("No Data - AgateAccount is disabled", wrapper.GetUserInfoJSON())
    }
}
