/*
 * Bridges Unity calls to the Topaz hub fragment. Init records the host activity and the login and
 * overlay switches, initializes the hub and tells Unity through UnitySendMessage on TopazObject.
 * Each later call first checks its matching switch and mostly posts its work to the UI thread. The
 * show methods place a wrapper view in the activity's content layout, then add the single hub
 * fragment under the TOPAZFRAGMENT tag or reattach it when it is detached. Init must run before
 * any other call, since they dereference activity with !!.
 */
package agate.topaz.hub.topazhubsdk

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
    val TAG:String = "TOPAZ_SDK"
    /**
     * One hub fragment instance serves every show; later shows reattach it instead of creating
     * another.
     */
    val topazHub: TopazHubMainView = TopazHubMainView()
    /**
     * Read once from the hub at construction; later changes to the hub's value are not seen here.
     */
    var TOKEN_PREF_NAME_SDK:String = topazHub.TOKEN_PREF_NAME

    var activity: Activity? = null
    private var sharedPrefSDK: SharedPreferences? = null
    /**
     * Set only by ShowOverlay and cleared when the hub reports it is no longer open; the index and
     * alias shows leave it unchanged.
     */
    private var isOverlayOpened:Boolean = false
    private var isOverlayEnabled:Boolean = false
    private var isAgateAccountEnabled:Boolean = false

    private var layoutActivity: FrameLayout? = null
    private var wrapperView: View? = null

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun Init(hostActivity: Activity, contextActivity: Context,langCodes: Array<String>, langNames: Array<String>, langDefaultString: String, darkMode: String, baseUrlState: String, gameId: String, scope: String, redirectUrl: String, gameTitle: String, enableLogin:Boolean, enableOverlay:Boolean) {
        // The switches are stored before either branch runs, so later calls see them even when
        // initialization is skipped.
        activity = hostActivity
        isOverlayEnabled = enableOverlay
        isAgateAccountEnabled = enableLogin

        // With the overlay off the hub is never initialized, and each overlay method below only
        // logs.
        if(enableOverlay) {
            topazHub.Initialize(hostActivity, contextActivity, langCodes, langNames, langDefaultString, darkMode, baseUrlState, gameId, gameTitle)
        } else {
            Log.d(TAG, "Overlay is disabled")
        }

        if(enableLogin) {
            // Views and fragment transactions are changed only on the UI thread, and only when the
            // overlay is on.
            if(enableOverlay) activity!!.runOnUiThread {
                InflateView()
                if(hostActivity.fragmentManager.findFragmentByTag("TOPAZFRAGMENT") == null) {
                    // Added and detached in one transaction, so the fragment exists under its tag
                    // but creates no view until a Show call attaches it.
                    activity!!.fragmentManager.beginTransaction()
                        .add(R.id.wrapper_fragment, topazHub,"TOPAZFRAGMENT")
                        .detach(topazHub)
                        .commit()
                }
            }
        } else {
            Log.d(TAG, "AgateAccount is disabled")
        }

        // Sent on every call, even when both login and overlay are disabled.
        UnityPlayer.UnitySendMessage("TopazObject", "OnInitialize", "true");
    }

    fun InflateView() {
        layoutActivity = activity!!.findViewById(android.R.id.content)
        // A wrapper view is added only when the content layout holds none, so repeated shows do
        // not stack them. Views the game adds later may stand above it; the hub's CloseOverlay
        // removes this view itself, not the layout's last child.
        if(layoutActivity!!.findViewById<View>(R.id.wrapper_fragment) != null) return
        // Inflated with no parent, then added as the last child of the content layout.
        wrapperView = LayoutInflater.from(activity).inflate(R.layout.v_wrapper, null, false)
        layoutActivity!!.addView(wrapperView)
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun ShowOverlay() {
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                if (!isOverlayOpened) {
                    //INFLATE LAYOUT
                    topazHub.tabIndexOpen = 0
                    topazHub.tabIndexAlias = null
                    InflateView()

                    // No fragment under the tag means a first show, so it is added; a detached
                    // one, as Init leaves it, only needs reattaching. An attached fragment gets no
                    // transaction.
                    if(activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT") == null) {
                        activity!!.fragmentManager.beginTransaction()
                            .add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT")
                            .commit()
                    }
                    else if(topazHub.isDetached) {
                        activity!!.fragmentManager.beginTransaction()
                            .attach(topazHub)
                            .commit()
                    }


                    isOverlayOpened = true
                } else {
                    // The flag says open but the hub disagrees, so the overlay was closed
                    // elsewhere: Unity is told false and ShowOverlay runs again, which now takes
                    // the opening branch.
                    if (!topazHub.CheckIfOverlayIsOpen()) {
                        isOverlayOpened = false
                        UnityPlayer.UnitySendMessage("TopazObject", "ReceiveOverlayStateFromSDK", isOverlayOpened.toString())
                        ShowOverlay()
                    } else {
                        Log.d(TAG, "Overlay is opened.")
                    }
                }
            }
        } else {
            Log.d(TAG, "Overlay is disabled")
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun ShowOverlayByIndex(tabIndexString: String?) {
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                // A null or non-numeric index throws here, on the UI thread.
                val tabIndex: Int = tabIndexString!!.toInt()

                topazHub.tabIndexOpen = tabIndex
                // Clears an alias left by ShowOverlayByTabAlias, which would override the index.
                topazHub.tabIndexAlias = null

                //INFLATE LAYOUT
                InflateView()

                val fragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                if(fragment == null) {
                    activity!!.fragmentManager.beginTransaction()
                        .add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT")
                        .commit()
                }
                else if(fragment.isDetached) {
                    activity!!.fragmentManager.beginTransaction()
                        .attach(topazHub)
                        .commit()
                }
            }
        } else {
            Log.d(TAG, "Overlay is disabled")
        }
    }


    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun ShowOverlayByTabAlias(tabAlias: String?) {
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                // tabIndexOpen keeps whatever the last show set; only the alias changes.
                topazHub.tabIndexAlias = tabAlias
                //INFLATE LAYOUT
                InflateView()

                val fragment = activity!!.fragmentManager.findFragmentByTag("TOPAZFRAGMENT")
                if(fragment == null) {
                    activity!!.fragmentManager.beginTransaction()
                        .add(R.id.wrapper_fragment, topazHub, "TOPAZFRAGMENT")
                        .commit()
                }
                else if(fragment.isDetached) {
                    activity!!.fragmentManager.beginTransaction()
                        .attach(topazHub)
                        .commit()
                }
            }
        } else {
            Log.d(TAG, "Overlay is disabled")
        }
    }

    fun MinimizeOverlay() {
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                // The hub call runs on the UI thread, not on the caller's thread.
                topazHub.MinimizeOverlay()
            }
        } else {
            Log.d(TAG, "Overlay is disabled")
        }
    }

    fun CloseOverlay() {
        if(isOverlayEnabled) {
            activity!!.runOnUiThread {
                topazHub.CloseOverlay()
            }
        } else {
            Log.d(TAG, "Overlay is disabled")
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun InjectAgateAccessToken(accessToken: String, userId: String?) {
        if(isOverlayEnabled) {
            // Runs on the calling thread, unlike the overlay shows; a null userId throws here.
            topazHub.InjectAgateAccessToken(accessToken, userId!!)
        } else {
            Log.d(TAG, "Overlay is disabled")
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun RemoveAgateAccessToken() {
        if(isOverlayEnabled) {
            // Like the injection, this is called directly on the calling thread.
            topazHub.RemoveAgateAccessToken()
        } else {
            Log.d(TAG, "Overlay is disabled")
        }
    }

    fun DoUnityLogin() {
        if (isAgateAccountEnabled) {
            activity!!.runOnUiThread {
            }
        } else {
            Log.d(TAG, "AgateAccount is disabled")
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun LogoutFromUnity() {
        if (isAgateAccountEnabled) {
            activity!!.runOnUiThread {
            }
        } else {
            Log.d(TAG, "AgateAccount is disabled")
        }
    }

}
