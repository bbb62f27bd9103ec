/*
 * Signs a player in through the OpenID Connect authorization-code flow and keeps the result.
 * Initialize must run first, because it stores the activity, the title and the flow's settings in
 * ConfigurationSettings and opens the preference file that every later method reads.
 * LoginFromWrapper then chains four steps through RequestAsyncTask callbacks on the main thread:
 * the discovery fetch, the sign-in dialog, the code exchange in ExchangeCode, and the user-info
 * fetch in GetUserInfo. Each step starts the next only on success and otherwise reports through
 * the listener. The getters read only what was saved, so they still answer after a restart.
 */
package agate.topaz.hub.topazaccountsdk

import agate.topaz.hub.topazhubsdk.ConfigurationSettings
import agate.topaz.hub.topazhubsdk.UrlBuilder

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import com.lanmevio.onyx.Agate
import com.lanmevio.onyx.listeners.AuthStateListener
import com.lanmevio.onyx.listeners.UnitySendMessageListener

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * OpenID Connect sign-in (authorization-code flow) for the Agate account. The endpoints come from
 * the discovery document at ConfigurationSettings.mDiscoveryUri; the sign-in page is shown in a
 * WebView dialog, and the code that comes back on the redirect URI is exchanged for tokens. Every
 * step is reported to Unity through the AuthStateListener. Tokens and user info are kept in
 * SharedPreferences, so the signed-in state outlives a restart.
 */
class TopazAccountMain {
    val TAG = "TOPAZ-ACCOUNT"

    /**
     * One preference file; each stored value has its own key inside it.
     */
    private val AUTH_PREF_NAME = "agate-account"
    /**
     * Each name is used twice: as the field read from the token endpoint's JSON answer and as the
     * key it is stored under, so a stored value keeps the name it arrived with.
     */
    private val ID_TOKEN = "id_token"
    private val ACCESS_TOKEN = "access_token"
    private val REFRESH_TOKEN = "refresh_token"
    private val EXPIRES_IN = "expires_in"
    /**
     * Holds the user-info answer unparsed; GetUserInfoJSON returns it as is and GetUserIDInfo
     * reads its "sub" field.
     */
    private val USER_INFO = "user_info"
    /**
     * Null until Initialize. The getters use a safe call and answer null before then, while
     * SignOut and the token exchange need Initialize to have run.
     */
    private var authSharedPref: SharedPreferences? = null

    /**
     * LoginFromWrapper returns nothing, so every outcome of the flow, success or failure, reaches
     * the caller only through this listener.
     */
    private val authStateListener: AuthStateListener = UnitySendMessageListener()
    private val urlBuilder = UrlBuilder()
    /**
     * One client is shared by every RequestAsyncTask this class starts.
     */
    private val client = OkHttpClient.Builder().build()
    private var activity: Activity? = null
    private var gameTitle: String? = null
    /**
     * Kept so that the redirect handler can close the dialog; each ShowSignInPage replaces it.
     */
    private var signInDialog: AlertDialog? = null

    /**
     * Endpoints read from the discovery document on each LoginFromWrapper.
     */
    private var tokenEndpoint: String? = null
    private var userInfoEndpoint: String? = null

    /**
     * ConfigurationSettings is shared state, so a later Initialize overwrites values that an
     * earlier call or a test had set. The tests set mDiscoveryUri after Init for that reason.
     */
    fun Initialize(activity: Activity, contextActivity: Context, baseUrlState: String, gameId: String, scope: String, redirectUrl: String, gameTitle: String) {
        this.activity = activity
        this.gameTitle = gameTitle

        ConfigurationSettings.mDiscoveryUri = urlBuilder.DiscoveryUrl(baseUrlState)
        ConfigurationSettings.mRedirectUri = Uri.parse(redirectUrl)
        ConfigurationSettings.mGameId = gameId
        ConfigurationSettings.mScope = scope

        // Every instance opens the same file name, so a new TopazAccountMain on the same app sees
        // the tokens saved by an earlier one.
        authSharedPref = contextActivity.getSharedPreferences(AUTH_PREF_NAME, Context.MODE_PRIVATE)

        // OpenIdDialogFragment sends its results to the fragment tagged "Agate".
        activity.runOnUiThread {
            // This check keeps a repeated Initialize on the same activity from adding a second
            // "Agate" fragment. It runs on the UI thread, where the fragment transactions also
            // run.
            if (activity.fragmentManager.findFragmentByTag("Agate") == null)
                activity.fragmentManager.beginTransaction().add(Agate(), "Agate").commit()
        }

        // Sent at once, possibly before the posted fragment transaction has run.
        authStateListener.OnInitialized()
    }

    /**
     * Runs on the UI thread: the requests go through RequestAsyncTask, the dialog is shown here.
     */
    fun LoginFromWrapper() {
        val discovery = Request.Builder().url(ConfigurationSettings.mDiscoveryUri.toString()).build()
        // onPostExecute delivers this callback on the main thread, which is why ShowSignInPage can
        // build views inside it.
        RequestAsyncTask { code, body ->
            try {
                // A non-200 status, including the 0 that a failed connection gives, is turned into
                // an exception. This lets one catch also cover a missing key from getString. For
                // example, a 404 is reported as "Discovery document cannot be read: HTTP 404 …".
                if (code != 200) throw Exception("HTTP $code $body")
                val json = JSONObject(body!!)
                tokenEndpoint = json.getString("token_endpoint")
                userInfoEndpoint = json.getString("userinfo_endpoint")
                // Both endpoints are stored before the page is shown, because ExchangeCode and
                // GetUserInfo read them later.
                ShowSignInPage(json.getString("authorization_endpoint"))
            } catch (e: Exception) {
                Log.d(TAG, "Discovery document cannot be read: $e")
                authStateListener.OnError("Discovery document cannot be read: ${e.message}")
            }
        }.execute(discovery)
    }

    private fun ShowSignInPage(authorizationEndpoint: String) {
        val redirectUri = ConfigurationSettings.mRedirectUri.toString()
        // appendQueryParameter encodes each value, so a scope of "openid profile" is sent with its
        // space escaped.
        val authorizationUri = Uri.parse(authorizationEndpoint).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", ConfigurationSettings.mGameId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("scope", ConfigurationSettings.mScope)
            .build()

        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null || !url.startsWith(redirectUri)) return false

                // Closed by the redirect, not by the user: no OnCanceled.
                signInDialog!!.setOnDismissListener(null)
                signInDialog!!.dismiss()
                // Only queues the token request; the callback comes later on the main thread.
                ExchangeCode(Uri.parse(url))
                // Returning true stops the WebView from loading the redirect URI itself.
                return true
            }
        }
        // The redirect callback reads signInDialog. The page loads asynchronously, so the callback
        // comes after this method has assigned the dialog.
        webView.loadUrl(authorizationUri.toString())

        signInDialog = AlertDialog.Builder(activity)
            .setTitle(gameTitle)
            .setView(webView)
            .setOnDismissListener { authStateListener.OnCanceled() }
            .create()
        signInDialog!!.show()
    }

    private fun ExchangeCode(redirect: Uri) {
        // For example, "?error=access_denied" is reported as "access_denied". A redirect with
        // neither a code nor an error is reported as "No authorization code".
        val code = redirect.getQueryParameter("code")
        if (code == null) {
            authStateListener.OnAuthFailed(redirect.getQueryParameter("error") ?: "No authorization code")
            return
        }

        val form = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", ConfigurationSettings.mRedirectUri.toString())
            .add("client_id", ConfigurationSettings.mGameId!!)
            .build()
        RequestAsyncTask { status, body ->
            val json = try { JSONObject(body!!) } catch (e: Exception) { null }
            // Success needs status 200, a JSON body and an access_token. A failure prefers the
            // server's "error" field, such as "invalid_grant" for a code the server rejects;
            // optString with a null default yields null when the field is absent, so the message
            // falls back to "HTTP status body".
            if (status != 200 || json == null || !json.has(ACCESS_TOKEN)) {
                authStateListener.OnAuthFailed(json?.optString("error", null) ?: "HTTP $status $body")
                return@RequestAsyncTask
            }

            // The ID token and refresh token are optional. A missing field is stored as "", and a
            // missing expires_in is stored as 0.
            val idToken = json.optString(ID_TOKEN)
            val accessToken = json.getString(ACCESS_TOKEN)
            val refreshToken = json.optString(REFRESH_TOKEN)
            val expires = json.optLong(EXPIRES_IN)
            // apply updates the in-memory values at once, so GetToken sees the new token before
            // the write to disk has finished.
            authSharedPref!!.edit()
                .putString(ID_TOKEN, idToken)
                .putString(ACCESS_TOKEN, accessToken)
                .putString(REFRESH_TOKEN, refreshToken)
                .putLong(EXPIRES_IN, expires)
                .apply()
            // OnAuthorized is sent before the user info is fetched, so a later user-info failure
            // does not undo the signed-in state.
            authStateListener.OnAuthorized(idToken, expires, accessToken, refreshToken)

            GetUserInfo(accessToken)
        }.execute(Request.Builder().url(tokenEndpoint!!).post(form).build())
    }

    private fun GetUserInfo(accessToken: String) {
        // The header name and value prefix come from ConfigurationSettings; the value is the
        // prefix followed by the token.
        val request = Request.Builder().url(userInfoEndpoint!!)
            .header(ConfigurationSettings.tokenKeyLogin, ConfigurationSettings.tokenValueLogin + accessToken)
            .build()
        RequestAsyncTask { code, body ->
            if (code == 200 && body != null) {
                authSharedPref!!.edit().putString(USER_INFO, body).apply()
                authStateListener.OnUserInfo(body)
            } else {
                // On this path the tokens stay stored, so CheckLoginState is true while
                // GetUserInfoJSON is still null.
                authStateListener.OnError("User info cannot be read: HTTP $code $body")
            }
        }.execute(request)
    }

    fun SignOut() {
        // Clearing the file removes the tokens and the user info together.
        authSharedPref!!.edit().clear().apply()
        authStateListener.OnSignOut()
    }

    /**
     * Any stored access token counts as signed in; expires_in is not consulted.
     */
    fun CheckLoginState(): Boolean = GetToken() != null

    fun GetToken(): String? = authSharedPref?.getString(ACCESS_TOKEN, null)

    /**
     * Null when no user info is stored or it has no "sub" field.
     */
    fun GetUserIDInfo(): String? = GetUserInfoJSON()?.let { JSONObject(it).optString("sub", null) }

    fun GetUserInfoJSON(): String? = authSharedPref?.getString(USER_INFO, null)

    /**
     * Sends one request off the main thread and hands the status and body (0 and the exception's
     * text when there is no answer) to onResult on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class RequestAsyncTask(private val onResult: (Int, String?) -> Unit) : AsyncTask<Request, Void, Pair<Int, String?>>() {
        // Only the first request passed in is sent.
        override fun doInBackground(vararg params: Request): Pair<Int, String?> {
            return try {
                // use closes the response; the body is read fully before that happens.
                client.newCall(params[0]).execute().use { Pair(it.code(), it.body()?.string()) }
            } catch (e: Exception) {
                e.printStackTrace()
                // Status 0 marks a request that got no answer; every caller treats it as a failure
                // because it is not 200.
                Pair(0, e.toString())
            }
        }

        override fun onPostExecute(result: Pair<Int, String?>) {
            onResult(result.first, result.second)
        }
    }
}
