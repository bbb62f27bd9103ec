/*
 * Bridges Unity script calls to the Topaz hub overlay and the account object. Init stores the
 * activity and two feature flags, initializes whichever of the hub and the account object is
 * enabled, and sends OnInitialize to the Unity object TopazObject. The overlay methods post their
 * work to the UI thread, make sure the wrapper view is in the activity's content frame, and then
 * add or reattach the single hub fragment tagged TOPAZFRAGMENT. Account calls go straight to the
 * account object. Until Init runs both flags are false, so every other method only logs or returns
 * its fallback value.
 */
package agate.topaz.hub.topazandroidwrapperunity

import agate.topaz.hub.topazaccountsdk.TopazAccountMain
import agate.topaz.hub.topazhubsdk.R
import agate.topaz.hub.topazhubsdk.TopazHubMainView

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.RequiresApi

import com.unity3d.player.UnityPlayer

class TopazUnityWrapper {
    val TAG = "TOPAZ_SDK"

    /**
     * One hub instance serves as the fragment for the wrapper's whole lifetime, so every add,
     * detach and attach acts on this same object.
     */
    val topazHub = TopazHubMainView()
    val topazAccount = TopazAccountMain()

    /**
     * Set only by Init. The other methods read it with !!, and they reach that point only after
     * Init has set their flag.
     */
    var activity : Activity? = null

    private var layoutActivity : FrameLayout? = null
    private var wrapperView : View? = null

    private var isOverlayEnabled = false
    private var isAgateAccountEnabled = false
    /**
     * Only ShowOverlay reads or writes this flag. MinimizeOverlay and CloseOverlay leave it
     * unchanged, so ShowOverlay asks the hub whether it is still open.
     */
    private var isOverlayOpened = false

    var TOKEN_PREF_NAME_SDK = topazHub.TOKEN_PREF_NAME
    private var sharedPrefSDK: SharedPreferences? = null

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun Init(activity: Activity, contextActivity: Context, langCodes: Array<String>, langNames: Array<String>, langDefaultString: String, darkMode: String, baseUrlState: String, gameId: String, scope: String, redirectUrl: String, gameTitle: String, enableLogin: Boolean, enableOverlay: Boolean) {
        this.activity = activity;

        isOverlayEnabled = enableOverlay
        isAgateAccountEnabled = enableLogin

        // The hub is initialized on the overlay flag alone, but its fragment is placed only in the
        // login branch below. With login off, the first Show call adds the fragment instead.
        if(enableOverlay) topazHub.Initialize(activity, contextActivity, langCodes, langNames, langDefaultString, darkMode, baseUrlState, gameId, gameTitle)
        else Log.d(TAG, "Overlay is disabled")


        if(enableLogin) {
            topazAccount.Initialize(activity, contextActivity, baseUrlState, gameId, scope, redirectUrl, gameTitle)

            // The wrapper view and the hub fragment only when the overlay is on
            if (enableOverlay) this.activity!!.runOnUiThread {
                InflateView()

                // Add the hub fragment once and keep it detached until the overlay is shown: one
                // transaction, so the hub creates no view before then
                if (activity.fragmentManager.findFragmentByTag("TOPAZFRAGMENT") == null){
                    this.activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT")
                        .detach(topazHub).commit()
                }
            }
        }
        else Log.d(TAG, "AgateAccount is disabled")

        // Sent whatever the flags are, so Unity gets this callback with the string true each time
        // Init finishes.
        UnityPlayer.UnitySendMessage("TopazObject", "OnInitialize", "true");
    }

    /**
     * Touches the view hierarchy, so it must run on the UI thread; every caller wraps it in
     * runOnUiThread. It adds a v_wrapper view to the content frame when the frame holds none, so
     * views the game adds later may stand above it; the hub's CloseOverlay removes this view
     * itself, not the frame's last child.
     */
    fun InflateView() {
        layoutActivity = activity!!.findViewById<FrameLayout>(android.R.id.content)
        // The check uses the wrapper_fragment id, so a call while the wrapper is present returns
        // early and adds no second view.
        if (layoutActivity!!.findViewById<View>(R.id.wrapper_fragment) != null) return
        // Inflating with a null parent and attachToRoot false returns the layout root unattached.
        // addView then appends it as the frame's last child.
        wrapperView = LayoutInflater.from(activity).inflate(R.layout.v_wrapper, null, false)
        layoutActivity!!.addView(wrapperView)
    }


    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun ShowOverlay() {
        if(isOverlayEnabled){
            activity!!.runOnUiThread {
                // On first open the hub gets tab 0 and no alias. The fragment is then added if
                // absent, or reattached if Init left it detached. A fragment that is already
                // attached is left as is.
                if (!isOverlayOpened) {
                    topazHub.tabIndexOpen = 0
                    topazHub.tabIndexAlias = null
                    InflateView()

                    if (activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT") == null)
                        activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT").commit()
                    else {
                        if (topazHub.isDetached)
                            activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                    }

                    isOverlayOpened = true
                } else {
                    // The flag can be stale when the hub reports it is no longer open. In that
                    // case the flag is cleared, Unity is sent false, and ShowOverlay is called
                    // again, which posts a fresh run that takes the first-open branch.
                    if (!topazHub.CheckIfOverlayIsOpen()) {
                        isOverlayOpened = false
                        UnityPlayer.UnitySendMessage("TopazObject", "ReceiveOverlayStateFromSDK", isOverlayOpened.toString());
                        ShowOverlay()
                    } else {
                        Log.d(TAG, "Overlay is opened.");
                    }
                }
            }
        }
        else Log.d(TAG, "Overlay is disabled")
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun ShowOverlayByIndex(tabIndexString: String?){
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                // The string must be non-null and parse as an integer. For example, "2" sets
                // tabIndexOpen to 2 and clears any alias.
                val tabIndex = tabIndexString!!.toInt()
                topazHub.tabIndexOpen = tabIndex
                topazHub.tabIndexAlias = null

                InflateView()

                // This is the same add-or-attach step as in ShowOverlay, but it runs on every call
                // and neither reads nor changes isOverlayOpened.
                val fragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                if(fragment == null) {
                    activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT").commit()
                }
                else{
                    if(fragment.isDetached)
                        activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                }
            }
        }
        else Log.d(TAG, "Overlay is disabled")
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun ShowOverlayByTabAlias(tabAlias: String?){
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                // Only the alias is set here; tabIndexOpen keeps the value from the last call that
                // set it.
                topazHub.tabIndexAlias = tabAlias

                InflateView()

                val fragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                if(fragment == null) {
                    activity!!.fragmentManager.beginTransaction().add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT").commit()
                }
                else{
                    if(fragment.isDetached)
                        activity!!.fragmentManager.beginTransaction().attach(topazHub).commit()
                }
            }
        }
        else Log.d(TAG, "Overlay is disabled")
    }

    fun MinimizeOverlay() {
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                topazHub.MinimizeOverlay()
            }
        }
        else Log.d(TAG, "Overlay is disabled")
    }

    fun CloseOverlay() {
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                topazHub.CloseOverlay()
            }
        }
        else Log.d(TAG, "Overlay is disabled")
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun InjectAgateAccessToken(accessToken: String , userId: String?){
        if(isOverlayEnabled) {
            // This runs on the caller's thread, unlike the Show methods, and userId must be
            // non-null or the !! throws.
            topazHub.InjectAgateAccessToken(accessToken, userId!!)
        }
        else Log.d(TAG, "Overlay is disabled")
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun RemoveAgateAccessToken(){
        if(isOverlayEnabled) {
            topazHub.RemoveAgateAccessToken()
        }
        else Log.d(TAG, "Overlay is disabled")
    }

    /**
     * Login and sign-out are posted to the UI thread and return nothing to the caller.
     */
    fun DoUnityLogin(){
        if(isAgateAccountEnabled) {
            activity!!.runOnUiThread {
                topazAccount.LoginFromWrapper()
            }
        }
        else Log.d(TAG, "AgateAccount is disabled")
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun LogoutFromUnity(){
        if(isAgateAccountEnabled) {
            activity!!.runOnUiThread {
                topazAccount.SignOut()
            }
        }
        else Log.d(TAG, "AgateAccount is disabled")
    }

    /**
     * When login is disabled it returns false without calling the account object.
     */
    fun CheckLoginStateFromSDK(): Boolean{
        if(isAgateAccountEnabled) {
            return topazAccount.CheckLoginState()
        }
        else{
            Log.d(TAG, "AgateAccount is disabled")
            return false;
        }
    }

    fun GetLoginTokenFromSDK(): String{
        if(isAgateAccountEnabled) {
            // The account object's token must be non-null or the !! throws. When login is
            // disabled, a fixed message is returned in place of a token.
            return topazAccount.GetToken()!!
        }
        else{
            Log.d(TAG, "AgateAccount is disabled")
            return "No Token - AgateAccount is disabled";
        }
    }

    /**
     * When login is disabled it returns a fixed message rather than null, so a non-null result
     * does not show that a user ID was found.
     */
    fun GetUserID(): String? {
        if(isAgateAccountEnabled) {
            return topazAccount.GetUserIDInfo()
        }
        else{
            Log.d(TAG, "AgateAccount is disabled")
            return "No Data - AgateAccount is disabled";
        }
    }

    /**
     * Same fallback as GetUserID: when login is disabled the caller gets message text, not JSON.
     */
    fun GetUserInfoJSON(): String?{
        if(isAgateAccountEnabled) {
            return topazAccount.GetUserInfoJSON()
        }
        else{
            Log.d(TAG, "AgateAccount is disabled")
            return "No Data - AgateAccount is disabled"
        }
    }
}
