package agate.topaz.hub.topazhubsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Registered by TopazHubMainView.Initialize for CONNECTIVITY_ACTION. Once the device is connected
 * it starts the menu self-update, once, and fetches the news categories again while no category
 * dialog has been built.
 */
class ConnectivityStatusReceiver(private val hub: TopazHubMainView) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected) return

        if (!hub.hasCheckMenuUpdate) {
            hub.GetOverlayMenuAsyncTask().execute(hub.thisFragmentActivity)
        }
        if (hub.popUpMenuDialog == null) {
            GetPopUpJsonAsyncTask(hub).execute(ConfigurationSettings.mPopUpCategoryUri)
        }
    }
}
