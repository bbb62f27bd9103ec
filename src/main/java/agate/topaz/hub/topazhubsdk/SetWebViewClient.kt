package agate.topaz.hub.topazhubsdk

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import java.net.URLDecoder

class SetWebViewClient(private val hub: TopazHubMainView, private val mWebView: WebView, private val urlIndex: String, private val loadingWebView: WebView) : WebViewClient() {
    /**
     * False after a link to another host was stopped, so the next page start skips the loading state.
     */
    private var showLoadingOnPageStart = true

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

        // A null url throws here.
        LoadUrl(view, url!!)

        //HANDLE topaz:// COMMANDS
        when (url) {
            "topaz://browser-back" -> {
                Log.d(hub.TAG, "SetWebView - WebView : GO BACK")
                mWebView.goBack()
            }
            "topaz://show-game-category" -> {
                Log.d(hub.TAG, "SetWebView - WebView : SHOW POP UP MENU")

                mWebView.stopLoading()

                try {
                    // A null dialog throws inside the try and is only logged.
                    hub.popUpMenuDialog!!.show()

                }
                catch(e: Exception) {
                    Log.d(hub.TAG, e.printStackTrace().toString())
                }
            }
            "topaz://contact-us-email" -> {
                Log.d(hub.TAG, "SetWebView - WebView : SEND EMAIL")
                // Reloads the index page, with tokens when it is on a hub host, before the email chooser opens.
                LoadUrl(mWebView, urlIndex)

                val gameId: String = hub.gameId
                // gameTitle and userIdSharedPref are dereferenced outside any try, so they must be
                // set before this command arrives; a missing stored user id gives NO TOKEN.
                val gameName: String = hub.gameTitle!!
                val userId: String? = hub.userIdSharedPref!!.getString(hub.USER_ID_PREF_NAME, "NO TOKEN")
                val modelKey: String = Build.MODEL
                val osBuild: String = "ANDROID "+hub.osVersion.toString()+" Version : "+Build.VERSION.RELEASE
                val suggestions: String = "- User ID : "+userId.toString()+"\r\n- Device Model : "+modelKey+"\r\n- OS : "+osBuild+"\r\n- Manufacture : "+Build.MANUFACTURER+"\r\n- System Memory Size : "+MemorySize().GetMemorySize()+"\r\n\r\nHello Orbit!\r\n\r\n[Tell us your problem here, including your username/player ID. More detail is better! 😉]\r\n"
                // Subject and body are percent-encoded with Uri.encode so the CRLF line breaks and
                // spaces survive in the mailto query.
                val uriText = "mailto:support@orbit.example" +
                        "?cc=" +
                        "&subject=" + Uri.encode("Orbit Customer Service") +
                        "&body=" + Uri.encode(suggestions)

                try {
                    //Starts Email Application
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse(uriText)
                    hub.thisFragmentActivity!!.startActivity(Intent.createChooser(intent, "Email"))
                } catch (e: Exception) {
                    print(e)
                }

                mWebView.stopLoading()
            }
        }

        //CHECK IF LINK CONTAINS "open-url-on-browser"
        if(url.contains("open-url-on-browser",true)) {
            Log.d(hub.TAG, "SetWebView - WebView : OPEN IN CHROME")
            mWebView.stopLoading()
            val urlDecoded: String = URLDecoder.decode(url.substringAfterLast("?url="), "UTF-8")

            val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://$urlDecoded"))
            view!!.context.startActivity(i)
        }

        //STOP LOADING URLS FROM OTHER HOSTS; ON OS VERSION 23 AND BELOW ALSO SKIP THE NEXT PAGE START
        if (!url.contains("orbit.example",true) && !url.contains("browser-back",true)) {
            if (hub.osVersion <= Build.VERSION_CODES.M) {
                // Cleared only on these versions, matching onPageStarted, which checks the flag on
                // the same versions alone.
                showLoadingOnPageStart = false
                mWebView.stopLoading()
            } else {
                mWebView.stopLoading()
            }
        }

        return true
    }

    /**
     * Loads url in webView. Only orbit.example or its subdomains receive the token headers.
     */
    fun LoadUrl(webView: WebView?, url: String) {
        if (isHubHost(url)) webView?.loadUrl(url, hub.tokenHashMap) else webView?.loadUrl(url)
    }

    private fun isHubHost(url: String): Boolean {
        val host: String = Uri.parse(url).host ?: return false
        return host.equals("orbit.example", true) || host.endsWith(".orbit.example", true)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        if (hub.osVersion <= Build.VERSION_CODES.M) {
            // A cleared flag suppresses exactly one loading state and is reset here, so the
            // following page start shows it again.
            if (showLoadingOnPageStart == false)
            {
                showLoadingOnPageStart = true
            }
            else {
                loadingWebView.visibility = View.VISIBLE
                view!!.visibility = View.INVISIBLE
                hub.isLoadingWeb = true
            }
        }
        else {
            loadingWebView.visibility = View.VISIBLE
            view!!.visibility = View.INVISIBLE
            hub.isLoadingWeb = true
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // In transparent mode the page view is not made visible here.
        if(!hub.isTransparent) {
            view!!.visibility = View.VISIBLE
        }

        hub.isLoadingWeb = false
        // The cache, disk files included, is cleared after every finished page.
        mWebView.clearCache(true)

        loadingWebView.visibility = View.GONE

    }
}
