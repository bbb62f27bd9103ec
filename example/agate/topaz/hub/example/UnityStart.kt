package agate.topaz.hub.example

import agate.topaz.hub.stubs.GameServer
import agate.topaz.hub.stubs.SignInBrowser
import agate.topaz.hub.stubs.SignInServer
import agate.topaz.hub.topazandroidwrapperunity.TopazUnityWrapper
import agate.topaz.hub.topazhubsdk.ConfigurationSettings
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

/**
 * The start. Robolectric is the Android host and Unity is not, so this does Unity's part and no
 * more: an activity stands in for Unity's player activity, and each line of the calls file
 * (-Dcalls=..., default example/calls.txt) is one call by name on the real TopazUnityWrapper. It
 * prints each message Unity would receive and each value a call returns. It also does the parts of
 * the Android system and of a browser: the stand-in servers of stubs/ on 127.0.0.1 with the
 * settings pointed at them, the connectivity broadcast after Init, and the sign-in page.
 */
@RunWith(RobolectricTestRunner::class)
class UnityStart {
    class UnityPlayerActivity : Activity()

    private var seenMessages = 0

    @Test
    fun run() {
        val gameServer = GameServer(File("stubs/data/game")).start()
        val signInServer = SignInServer(File("stubs/data/account")).start()
        ConfigurationSettings.mSelfUpdateUriDev = gameServer.menuUrl
        ConfigurationSettings.mSelfUpdateUriProduction = gameServer.menuUrl
        ConfigurationSettings.mSelfUpdateUriStaging = gameServer.menuUrl
        ConfigurationSettings.mSelfUpdateUriSandbox = gameServer.menuUrl
        ConfigurationSettings.mSelfUpdateUriReview = gameServer.menuUrl

        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        val wrapper = TopazUnityWrapper()
        val token = Regex("\"([^\"]*)\"|(\\S+)")
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val words = token.findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            val name = words[0]
            println("> $name(${words.drop(1).joinToString(", ")})")
            val method = TopazUnityWrapper::class.java.methods.first { it.name == name }
            val given: List<Any> = if (name == "Init") listOf(activity, activity) else listOf()
            val strings = words.drop(1)
            val args = given + method.parameterTypes.drop(given.size).mapIndexed { i, type ->
                when (type) {
                    Array<String>::class.java -> strings[i].split(",").toTypedArray()
                    Boolean::class.javaPrimitiveType -> strings[i].toBoolean()
                    else -> strings[i]
                }
            }
            val result = method.invoke(wrapper, *args.toTypedArray())
            settle()
            when (name) {
                "Init" -> {
                    // What the game's settings and the Android system do once the app is up.
                    ConfigurationSettings.mPopUpCategoryUri = gameServer.categoryUrl
                    ConfigurationSettings.mDiscoveryUri = Uri.parse(signInServer.discoveryUrl)
                    activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                    settle()
                }
                // With the login off, no sign-in dialog is shown and there is no page to follow.
                "DoUnityLogin" -> if (ShadowDialog.getLatestDialog()?.isShowing == true) {
                    SignInBrowser.followSignInPage()
                    settle()
                }
            }
            if (method.returnType != Void.TYPE) println("  returns $result")
        }
        gameServer.stop()
        signInServer.stop()
    }

    /**
     * Runs the main looper until the background tasks are done and none of their answers waits on
     * it, as an answer may start the next request (the sign-in's token, then its user info), then
     * prints Unity's messages.
     */
    private fun settle() {
        val executor = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val mainLooper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        do {
            mainLooper.idle()
            Thread.sleep(20)
        } while ((executor.activeCount > 0 || executor.queue.isNotEmpty() || !mainLooper.isIdle) && System.currentTimeMillis() < deadline)
        mainLooper.idle()
        val messages = ShadowLog.getLogsForTag(UnityPlayer.TAG)
        messages.drop(seenMessages).forEach { println("  Unity <- ${it.msg}") }
        seenMessages = messages.size
    }
}
