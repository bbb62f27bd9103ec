/*
 * Stand-in for the browser part of the sign-in page, which a WebView does not perform under
 * Robolectric: it loads the page that the sign-in dialog's WebView was given, without following
 * redirects, and hands the Location it is sent to (the redirect URI with a code) to that WebView's
 * WebViewClient, as the WebView would when the page navigates.
 */
package agate.topaz.hub.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

object SignInBrowser {

    /** Waits (idling the main looper, up to timeoutMs) for the shown sign-in dialog and answers its WebView. */
    fun signInWebView(timeoutMs: Long = 5000): WebView {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null && dialog.isShowing) webViewIn(dialog.window!!.decorView)?.let { return it }
            check(System.currentTimeMillis() < end) { "no sign-in dialog shown" }
            Thread.sleep(20)
        }
    }

    /** Follows the sign-in page of the shown dialog; answers the Location handed to its WebViewClient. */
    fun followSignInPage(webView: WebView = signInWebView()): String {
        val page = URL(shadowOf(webView).lastLoadedUrl).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val location = checkNotNull(page.getHeaderField("Location")) { "sign-in page answered ${page.responseCode}, no redirect" }
        page.disconnect()
        webView.webViewClient.shouldOverrideUrlLoading(webView, location)
        return location
    }

    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }
}
