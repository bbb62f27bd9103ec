/*
 * Runs the hub's network work against GameServer, serving a temporary copy of its data, so a test
 * can change files without touching stubs/data. A test starts a wrapper, points the self-update
 * and category URIs at its server after Init, then calls connect. ConnectivityStatusReceiver
 * answers that broadcast by starting the menu and category tasks. A second hostActivity with a new
 * wrapper stands for a later start of the same app, whose files and preferences it finds. @After
 * stops every server and deletes its copy.
 */
package agate.topaz.hub.topazhubsdk

import agate.topaz.hub.hostActivity
import agate.topaz.hub.idle
import agate.topaz.hub.initFor
import agate.topaz.hub.stubs.GameServer
import agate.topaz.hub.topazandroidwrapperunity.TopazUnityWrapper
import agate.topaz.hub.unityMessages
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ListView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.nio.file.Files
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class HubServicesTest {
    /**
     * Each server is recorded as soon as it starts, so the cleanup also reaches servers from a
     * test that failed.
     */
    private val servers = mutableListOf<Pair<GameServer, File>>()

    @After
    fun stopServers() = servers.forEach { it.first.stop(); it.second.deleteRecursively() }

    /** The game's servers on a copy of their data, changed by [edit]. */
    private fun serve(edit: (File) -> Unit = {}): Pair<GameServer, File> {
        val dir = Files.createTempDirectory("game").toFile()
        File("stubs/data/game").copyRecursively(dir)
        edit(dir)
        return (GameServer(dir).start() to dir).also { servers += it }
    }

    /** A start of the game on [a] (same app), its hub pointed at [s] once Init has run. */
    private fun start(a: Activity, s: GameServer?) = TopazUnityWrapper().apply {
        initFor(a)
        // These are set after Init, which sets its own values. With a null server the defaults
        // stay.
        s?.let { ConfigurationSettings.mSelfUpdateUriDev = it.menuUrl; ConfigurationSettings.mPopUpCategoryUri = it.categoryUrl }
    }

    /** The device connects, as the system tells it; then the hub's background work is waited for. */
    private fun connect(a: Activity) {
        a.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        // AsyncTask.execute queues work on SERIAL_EXECUTOR, which runs tasks one at a time in
        // order. An empty task queued behind the hub's tasks therefore finishes only after them.
        // The 20-second limit turns a hang into a failure, and the final idle delivers their
        // onPostExecute calls.
        FutureTask { }.also { AsyncTask.SERIAL_EXECUTOR.execute(it) }.get(20, SECONDS)
        idle()
    }

    private fun TopazUnityWrapper.show() = apply { ShowOverlay(); idle() }
    private fun TopazUnityWrapper.web() = topazHub.view!!.findViewById<WebView>(R.id.webView1)
    /**
     * Hands a URL to the page's WebViewClient as a link the page followed would.
     */
    private fun TopazUnityWrapper.page(url: String) = web().webViewClient.shouldOverrideUrlLoading(web(), url)
    private fun TopazUnityWrapper.tabs() = topazHub.view!!.findViewById<LinearLayout>(R.id.button_container).childCount

    @Test
    fun pageCommandsGoBackMailSupportOpenTheBrowserAndSendTheTokenOnlyToHubHosts() {
        val a = hostActivity()
        // The hub reads these two preferences: the user ID appears in the support mail, and the
        // token is sent as the Authorization header.
        a.getSharedPreferences("user_info", 0).edit().putString("user_info", "u-7").commit()
        a.getSharedPreferences("token-agateid", 0).edit().putString("token-agateid", "tok-7").commit()
        val w = start(a, null).show()
        val web = shadowOf(w.web())

        // Gives the page history, so browser-back has somewhere to go.
        web.setCanGoBack(true)
        w.page("topaz://browser-back")
        assertEquals(1, web.goBackInvocations)

        w.page("topaz://contact-us-email")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val text = Uri.decode(mail.dataString)
        assertTrue(text, text.startsWith("mailto:support@orbit.example?"))
        assertTrue(text, text.contains("- User ID : u-7\r\n- Device Model : ${Build.MODEL}\r\n"))
        assertTrue(text, Regex("- System Memory Size : [\\d.,]+ [KMGT]B\r\n").containsMatchIn(text))

        // The url parameter has no scheme and is opened with https in front.
        w.page("https://hub.orbit.example/open-url-on-browser?url=shop.game.example%2Fitem%3Fid%3D7")
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://shop.game.example/item?id=7", browser.dataString)

        // Neither lookalike host gets the token, not even one that starts with the hub's domain,
        // while a subdomain of that domain does.
        for (other in listOf("https://elsewhere.test/x", "https://orbit.example.elsewhere.test/x")) {
            w.page(other)
            assertEquals(other, web.lastLoadedUrl)
            assertNull(web.lastAdditionalHttpHeaders)
        }
        w.page("https://shop.orbit.example/x")
        assertEquals("tok-7", web.lastAdditionalHttpHeaders!!["Authorization"])
    }

    @Test
    fun newsCategoriesOfTheGameArriveOnConnectivityAndAPickOpensItsNewsPage() {
        val a = hostActivity()
        val w = start(a, serve().first).show()
        connect(a)
        w.page("topaz://show-game-category")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        val list = dialog.findViewById<ListView>(R.id.lv_menu)
        assertEquals(listOf("Updates", "Events", "Patch Notes"), (0 until list.count).map { (list.getItemAtPosition(it) as PopUpMenuModel).name })
        // Position 2 is "Patch Notes", so its space is sent as %20 in the category parameter.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 0)
        assertFalse(dialog.isShowing)
        assertEquals("https://gamehub-dev.studio.example/en/News/NewsList?gameId=game-1&category=Patch%20Notes", shadowOf(w.web()).lastLoadedUrl)

        // Renaming the game in the served categories leaves none for game-1, so the pick dialog
        // shows a message in place of a list.
        val none = serve { File(it, "news-categories.json").apply { writeText(readText().replace("\"game-1\"", "\"game-9\"")) } }.first
        val a2 = hostActivity()
        val w2 = start(a2, none).show()
        connect(a2)
        w2.page("topaz://show-game-category")
        assertEquals("No category menu available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // An adapter over an empty list must be accepted by a ListView.
        ListView(a2).adapter = PopUpMenuAdapter(a2, ArrayList())
    }

    @Test
    fun aNewerMenuIsSavedWithItsIconsAnOlderOneIsNotAndTheNextStartReadsItAndFetchesAMissingIcon() {
        val (server, data) = serve()
        val a = hostActivity()
        val w = start(a, server)
        connect(a)
        val saved = File(a.filesDir, "menuData/menu_data_json.json")
        // The served menu (1.1.0) is saved together with its four icons.
        assertEquals("1.1.0", JSONObject(saved.readText()).getString("version"))
        val icons = File(a.filesDir, "icon")
        assertEquals(listOf("home.png", "news.png", "shop.png", "support.png"), icons.list()!!.sorted())
        w.show()
        // The saved menu's four tabs replace the bundled three, with home first.
        assertEquals(4, w.tabs())
        assertEquals("https://hub.orbit.example/home?gameId=game-1", shadowOf(w.web()).lastLoadedUrl)

        // The next start: the server offers an older menu (1.0.5 < 1.1.0), and one saved icon is gone.
        File(data, "menu.json").apply { writeText(readText().replace("1.1.0", "1.0.5")) }
        val before = saved.readText()
        File(icons, "support.png").delete()
        val a2 = hostActivity()
        val w2 = start(a2, server)
        connect(a2)
        // An older offered menu (1.0.5) leaves the saved file unchanged.
        assertEquals(before, saved.readText())
        // The deleted icon is fetched again.
        assertTrue(File(icons, "support.png").length() > 0)
        w2.show()
        // In this start three tabs are expected, with the home page still first.
        assertEquals(3, w2.tabs())
        assertEquals("https://hub.orbit.example/home?gameId=game-1", shadowOf(w2.web()).lastLoadedUrl)
    }

    @Test
    fun aSavedMenuWithAMissingIconOpensEachAliasAtItsOwnPage() {
        val server = serve().first
        val a = hostActivity()
        start(a, server)
        connect(a)
        // With one saved icon gone, the alias shop must still open the shop page and not a
        // neighbouring tab's.
        File(a.filesDir, "icon/news.png").delete()
        val a2 = hostActivity()
        val w2 = start(a2, server)
        connect(a2)
        w2.ShowOverlayByTabAlias("shop"); idle()
        assertEquals("https://hub.orbit.example/shop?gameId=game-1", shadowOf(w2.web()).lastLoadedUrl)
    }

    @Test
    fun aMenuUpdateWhoseIconsCannotBeFetchedKeepsTheBundledMenuInThisStartAndTheNext() {
        // Without icons on the server the update cannot complete, so this start and the next both
        // keep the bundled three tabs, with news first.
        val server = serve { File(it, "icons").deleteRecursively() }.first
        val a = hostActivity()
        val w = start(a, server)
        connect(a)
        assertEquals(3, w.show().tabs())
        assertEquals("https://hub.orbit.example/news?gameId=game-1", shadowOf(w.web()).lastLoadedUrl)
        val a2 = hostActivity()
        val w2 = start(a2, server)
        connect(a2)
        assertEquals(3, w2.show().tabs())
    }

    @Test
    fun afterAMenuSelfUpdateInTheSameRunAnAliasOpensItsPageInTheNewMenu() {
        val a = hostActivity()
        // The served news icon is missing, so the new menu has no news tab.
        val w = start(a, serve { File(it, "icons/news.png").delete() }.first)
        connect(a)
        w.ShowOverlayByTabAlias("shop"); idle()
        // The alias is resolved in the menu that just updated, not the bundled one.
        assertEquals("https://hub.orbit.example/shop?gameId=game-1", shadowOf(w.web()).lastLoadedUrl)
    }

    @Test
    fun anInjectedTokenIsSentAndRemovingItInALaterRunClearsIt() {
        val w = TopazUnityWrapper().apply { initFor(hostActivity()) }
        // The injected token is sent as the Authorization header of the first page.
        w.InjectAgateAccessToken("tok-10", "u-10")
        assertEquals("tok-10", w.show().web().let { shadowOf(it).lastAdditionalHttpHeaders!!["Authorization"] })

        val a2 = hostActivity()
        val w2 = TopazUnityWrapper().apply { initFor(a2) }
        // Removal in a later start clears the stored user info, and the header becomes "NO TOKEN".
        w2.RemoveAgateAccessToken()
        assertEquals("NO TOKEN", w2.show().web().let { shadowOf(it).lastAdditionalHttpHeaders!!["Authorization"] })
        assertTrue(a2.getSharedPreferences("user_info", 0).all.isEmpty())
        assertTrue(unityMessages().containsAll(listOf("InternalOnAgateTokenAndUserIdIsInjected()", "InternalOnAgateTokenAndUserIdIsDeleted()")))
    }
}
