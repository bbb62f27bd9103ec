package agate.topaz.hub

import agate.topaz.hub.topazandroidwrapperunity.TopazUnityWrapper
import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** What the tests share: the messages Unity received, the main looper, a host activity. */
fun unityMessages(): List<String> = ShadowLog.getLogsForTag(UnityPlayer.TAG).map { it.msg.removePrefix("TopazObject.") }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Init as Unity calls it, on the DEV channel. */
fun TopazUnityWrapper.initFor(activity: Activity, login: Boolean = true, overlay: Boolean = true) {
    Init(activity, activity, arrayOf("en"), arrayOf("English"), "en", "true", "DEV", "game-1",
        "openid profile", "https://game.example/callback", "Orbit Test", login, overlay)
    idle()
}
