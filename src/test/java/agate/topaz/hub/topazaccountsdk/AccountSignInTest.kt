/*
 * Drives the account sign-in against SignInServer on a local port, with SignInBrowser doing the
 * browser's part on the sign-in WebView dialog. Each test starts a TopazUnityWrapper with the
 * overlay off and then points discovery at the stub server. Results are read from the messages
 * Unity received, through await, which polls because the requests finish on background threads.
 */
package agate.topaz.hub.topazaccountsdk

import agate.topaz.hub.hostActivity
import agate.topaz.hub.idle
import agate.topaz.hub.initFor
import agate.topaz.hub.stubs.SignInBrowser
import agate.topaz.hub.stubs.SignInServer
import agate.topaz.hub.topazandroidwrapperunity.TopazUnityWrapper
import agate.topaz.hub.topazhubsdk.ConfigurationSettings
import agate.topaz.hub.unityMessages
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.Uri
import com.lanmevio.onyx.OpenIdDialogFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    private lateinit var server: SignInServer
    private lateinit var activity: Activity

    @Before fun setUp() { server = SignInServer(File("stubs/data/account")).start(); activity = hostActivity() }
    @After fun tearDown() = server.stop()

    /**
     * The order matters: Init sets its own discovery URI, so the stub's URI is set only after
     * initFor has run.
     */
    private fun init() = TopazUnityWrapper().apply {
        initFor(this@AccountSignInTest.activity, overlay = false)
        ConfigurationSettings.mDiscoveryUri = Uri.parse(server.discoveryUrl)
    }

    /** The parameter of the latest message [method] Unity received, waiting for it. */
    private fun await(method: String, after: Int = 0): String {
        // 250 tries of 20 ms each wait about five seconds. The value returned is the text between
        // "method(" and the closing parenthesis, so "InternalOnCanceled()" gives "". Messages
        // before the index after are skipped, so a message from an earlier round is not matched
        // again.
        repeat(250) {
            idle()
            unityMessages().drop(after).lastOrNull { it.startsWith("$method(") }?.let { return it.substring(method.length + 1, it.length - 1) }
            Thread.sleep(20)
        }
        throw AssertionError("no $method in ${unityMessages()}")
    }

    @Test fun doUnityLoginSignsInAndStaysSignedInAfterARestart() {
        val wrapper = init()
        wrapper.DoUnityLogin()
        SignInBrowser.signInWebView()
        assertEquals("Orbit Test", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        SignInBrowser.followSignInPage()
        // InternalOnAuthorized carries its four values joined by "|" in the order ID token,
        // expires, access token, refresh token.
        val (idToken, expires, access, refresh) = await("InternalOnAuthorized").split("|")
        val userInfo = await("InternalOnUserInfo")
        assertTrue("InternalOnInitialized()" in unityMessages() && "InternalOnCanceled()" !in unityMessages())
        assertEquals("3600", expires)
        assertTrue(idToken.isNotEmpty() && refresh.isNotEmpty())
        // The second init() builds a new wrapper on the same activity, as a restart would. Its
        // answers can only come from the stored preferences.
        for (w in listOf(wrapper, init())) {
            assertTrue(w.CheckLoginStateFromSDK())
            assertEquals(access, w.GetLoginTokenFromSDK())
            assertEquals("agate-5f2c9e71", w.GetUserID())
            assertEquals(userInfo, w.GetUserInfoJSON())
        }
    }

    @Test fun logoutFromUnitySignsOut() {
        val wrapper = init()
        wrapper.DoUnityLogin()
        SignInBrowser.followSignInPage()
        await("InternalOnUserInfo")
        wrapper.LogoutFromUnity()
        assertEquals("", await("InternalOnSignOut"))
        assertFalse(wrapper.CheckLoginStateFromSDK())
        assertNull(wrapper.GetUserInfoJSON())
    }

    @Test fun closedDialogRefusedCodeAndMissingDiscoveryAreReported() {
        val wrapper = init()
        wrapper.DoUnityLogin()
        SignInBrowser.signInWebView()
        ShadowDialog.getLatestDialog().cancel()
        assertEquals("", await("InternalOnCanceled"))

        // Two kinds of refusal are tested. An error in the redirect is passed on as it is, while a
        // code the stub's token endpoint rejects comes back as invalid_grant.
        for ((redirect, reason) in listOf("?error=access_denied" to "access_denied", "?code=forged" to "invalid_grant")) {
            val seen = unityMessages().size
            wrapper.DoUnityLogin()
            val web = SignInBrowser.signInWebView()
            // The authorize URL is not the redirect, so it is left to load (false).
            assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, server.baseUrl + "/authorize"))
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "https://game.example/callback$redirect"))
            assertEquals(reason, await("InternalOnAuthFailed", seen))
        }
        assertFalse(wrapper.CheckLoginStateFromSDK())

        // A discovery URL that answers 404 makes LoginFromWrapper report InternalOnError.
        ConfigurationSettings.mDiscoveryUri = Uri.parse(server.baseUrl + "/missing")
        wrapper.DoUnityLogin()
        assertTrue(await("InternalOnError").contains("404"))
    }

    @Test fun openIdDialogButtonsSendTheirTitleThroughAgate() {
        init()
        for ((button, title) in listOf(BUTTON_POSITIVE to "Yes", BUTTON_NEGATIVE to "Later")) {
            OpenIdDialogFragment.newInstance("Agate", "Sign in?", "Yes", "Later").show(activity.fragmentManager, "openid-$title")
            idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            idle()
            // after is size minus one, so only the newest message can match.
            assertEquals(title, await("InternalDialogDidFinishWithResult", unityMessages().size - 1))
        }
    }
}
