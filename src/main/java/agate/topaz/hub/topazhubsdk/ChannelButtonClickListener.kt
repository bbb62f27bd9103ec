package agate.topaz.hub.topazhubsdk

import android.app.AlertDialog
import android.content.Context
import android.view.View

/**
 * The overlay's Channel button: lists the channels (base URI states) that UrlBuilder maps, with
 * the one in use checked.
 */
class ChannelButtonClickListener(private val view: View, private val baseUriState: String?) {
    private val channels = arrayOf("PROD", "DEV", "STAG", "SANDBOX", "REVIEW")

    fun ShowChannelList(context: Context?) {
        AlertDialog.Builder(context ?: view.context)
            .setTitle("Channel")
            .setSingleChoiceItems(channels, channels.indexOf(baseUriState), null)
            .setPositiveButton("Close") { dialogInterface, _ -> dialogInterface.dismiss() }
            .show()
    }
}
