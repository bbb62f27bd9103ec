/*
 * Robolectric tests that drive TopazUnityWrapper's hub overlay inside one host activity and check
 * what the player sees and what Unity is told. open() stores the sign-in token and calls initFor
 * only the first time, then runs a show call and idles the main thread. The tests check the
 * WebView shadow's last URL and headers, the tab backgrounds, the floating button that minimising
 * adds, and how many times each Unity message was sent. The view getters look the views up again
 * on every read, so they follow the overlay view as show and close replace it.
 */
package agate.topaz.hub.topazhubsdk

import agate.topaz.hub.hostActivity
import agate.topaz.hub.idle
import agate.topaz.hub.initFor
import agate.topaz.hub.topazandroidwrapperunity.TopazUnityWrapper
import agate.topaz.hub.unityMessages
import android.app.Activity
import android.content.Context
import android.graphics.Picture
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val a: Activity = hostActivity()
    private val w = TopazUnityWrapper()
    private val content get() = a.findViewById<ViewGroup>(android.R.id.content)
    /**
     * Throws a NullPointerException while the hub has no view, so read it only while the overlay
     * is open.
     */
    private val v get() = w.topazHub.view!!
    private val web get() = shadowOf(v.findViewById<WebView>(R.id.webView1))
    private val tabs get() = v.findViewById<LinearLayout>(R.id.button_container).let { c -> List(c.childCount) { c.getChildAt(it) } }

    /**
     * From the tests below, tab 0 loads "news", tab 1 "events" and tab 2 "community".
     */
    private fun url(alias: String) = "https://hub.orbit.example/$alias?gameId=game-1"
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    /**
     * Messages are matched with an empty parameter, so "InternalOnOverlayIsClosed" counts only
     * entries equal to "InternalOnOverlayIsClosed()".
     */
    private fun count(m: String) = unityMessages().count { it == "$m()" }
    private fun active() = tabs.indices.filter { tabs[it].background?.let { d -> shadowOf(d).createdFromResId } == R.drawable.agate_button_active_background_color }

    private fun open(show: TopazUnityWrapper.() -> Unit = { ShowOverlay() }) {
        if (w.activity == null) {
            a.getSharedPreferences("token-agateid", Context.MODE_PRIVATE).edit().putString("token-agateid", "tok-1").commit()
            w.initFor(a)
        }
        w.show(); idle()
    }

    /** The portrait page's WebView once its page has loaded. */
    private fun loadedWebView() = v.findViewById<WebView>(R.id.webView1).apply {
        webViewClient.onPageStarted(this, url("news"), null)
        webViewClient.onPageFinished(this, url("news"))
        // Robolectric's WebView keeps no frame of its own (setFrame goes to its provider): give it the size layout measured
        ReflectionHelpers.setField(this, "mRight", measuredWidth)
        ReflectionHelpers.setField(this, "mBottom", measuredHeight)
    }

    /** Moves the transparency slider to [to] and lets go of it. */
    private fun slide(to: Int) = v.findViewById<SeekBar>(R.id.seekBarTransparency).let { it.progress = to; shadowOf(it).onSeekBarChangeListener.onStopTrackingTouch(it) }

    /** The floating container the minimised overlay adds last to the content view: trash, then floating button. */
    private fun fab() = content.getChildAt(content.childCount - 1) as ViewGroup

    /**
     * Both times are 0 and the coordinates are local to the view that gets the event.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** Drags the floating button so that it ends with its top-left corner at (x, y). */
    private fun drag(b: View, x: Float, y: Float) {
        // Presses where the button already sits; settle runs the handlers that the press posted
        // before the move and the release come in.
        touch(b, MotionEvent.ACTION_DOWN, b.x, b.y); settle()
        touch(b, MotionEvent.ACTION_MOVE, x, y)
        touch(b, MotionEvent.ACTION_UP, x, y); settle()
    }

    @Test
    fun showByAliasAndByIndexOpenThatTab() {
        open { ShowOverlayByTabAlias("events") }
        assertEquals(url("events"), web.lastLoadedUrl)
        assertEquals(listOf(1), active())
        w.CloseOverlay(); idle()
        open { ShowOverlayByIndex("2") }
        assertEquals(url("community"), web.lastLoadedUrl)
        assertEquals(listOf(2), active())
        w.CloseOverlay(); idle()
        // Index "3" is past the three tabs and ends on the first tab: news is loaded and only tab
        // 0 is active.
        open { ShowOverlayByIndex("3") }
        assertEquals(url("news"), web.lastLoadedUrl)
        assertEquals(listOf(0), active())
    }

    @Test
    fun tabClickLoadsItsPageWithTokenAndMarksOnlyItActive() {
        open()
        tabs[2].performClick()
        assertEquals(url("community"), web.lastLoadedUrl)
        assertEquals("tok-1", web.lastAdditionalHttpHeaders["Authorization"])
        assertEquals(listOf(2), active())
        val off = a.getColor(R.color.nonactive_menu_button_dark_mode)
        assertEquals(listOf(off, off), listOf(0, 1).map { (tabs[it].background as ColorDrawable).color })
    }

    @Test
    fun minimizedButtonNudgesRestoresSnapsAndClosesOnTrash() {
        open()
        w.MinimizeOverlay(); idle(); settle()
        val overlay = v
        assertEquals(View.INVISIBLE, overlay.visibility)
        // The floating container holds the trash first and the floating button second.
        var (trash, b) = fab().let { it.getChildAt(0) to it.getChildAt(1) }
        val x0 = b.x
        // The trash shows while the button is pressed.
        touch(b, MotionEvent.ACTION_DOWN, 0f, 0f)
        assertEquals(View.VISIBLE, trash.visibility)
        // A release without a move shifts the button 150 pixels right, for example from x0 = 900
        // to 1050.
        touch(b, MotionEvent.ACTION_UP, 0f, 0f); settle()
        assertEquals(x0 + 150, b.x, 0.5f)
        // A second tap restores the overlay and takes the floating container out of the content
        // view, so the button's grandparent is null; each message was sent once.
        touch(b, MotionEvent.ACTION_DOWN, 0f, 0f); touch(b, MotionEvent.ACTION_UP, 0f, 0f)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertNull(b.parent.parent)
        assertEquals(1, count("InternalOnOverlayIsMinimized"))
        assertEquals(1, count("InternalOnOverlayIsMaximized"))

        w.MinimizeOverlay(); idle(); settle()
        fab().let { trash = it.getChildAt(0); b = it.getChildAt(1) }
        // Dropped at x = 250, the button snaps to the right edge, where half of it stays visible
        // (content.width - b.width / 2), and its y stays 150.
        drag(b, 250f, 150f)
        assertEquals((content.width - b.width / 2).toFloat(), b.x, 0.5f)
        assertEquals(150f, b.y, 0.5f)
        // A drop on the trash hides the button, sends Closed once and detaches the hub.
        drag(b, trash.x, trash.y)
        assertEquals(View.GONE, b.visibility)
        assertEquals(1, count("InternalOnOverlayIsClosed"))
        assertTrue(w.topazHub.isDetached)
    }

    @Test
    fun aDropCoveringPartOfTheTrashClosesAndOneClearOfItDoesNot() {
        open()
        w.MinimizeOverlay(); idle(); settle()
        val (trash, b) = fab().let { it.getChildAt(0) to it.getChildAt(1) }
        // The button's left edge lands 10 pixels past the trash's right edge, with no overlap, so
        // the overlay stays minimised.
        drag(b, trash.x + trash.layoutParams.width + 10, trash.y)
        assertEquals(View.VISIBLE, b.visibility)
        assertEquals(0, count("InternalOnOverlayIsClosed"))
        // The button's right edge lands 10 pixels past the trash's left edge; that 10-pixel
        // overlap is enough to close.
        drag(b, trash.x - b.layoutParams.width + 10, trash.y)
        assertEquals(View.GONE, b.visibility)
        assertEquals(1, count("InternalOnOverlayIsClosed"))
    }

    @Test
    fun closeByWrapperCloseButtonAndTrashButtonOnlyOnce() {
        // A view the game adds after Init stays through Show and Close
        val banner = View(a)
        open { a.addContentView(banner, ViewGroup.LayoutParams(1, 1)); ShowOverlay() }
        val children = content.childCount
        w.CloseOverlay(); idle()
        assertNull(w.topazHub.view)
        // A second close must do nothing: the content view lost only the overlay, the banner is
        // still there and Closed was sent once.
        w.CloseOverlay(); idle()
        assertEquals(children - 1, content.childCount)
        assertEquals(content, banner.parent)
        assertEquals(1, count("InternalOnOverlayIsClosed"))

        open(); v.findViewById<View>(R.id.btnClose).performClick(); idle()
        assertNull(w.topazHub.view)
        open(); w.MinimizeOverlay(); idle()
        val box = fab()
        box.getChildAt(0).performClick(); idle()
        assertNull(w.topazHub.view)
        assertNull(box.parent)
        // Three closes in all: the wrapper call, the close button and the trash button, one
        // message each.
        assertEquals(3, count("InternalOnOverlayIsClosed"))
    }

    @Test
    @Config(shadows = [PictureWebView::class])
    fun sliderFadesAndBelowThresholdShowsSnapshotAndPassesTouches() {
        open()
        val webView = loadedWebView()
        // The first tab's position in the overlay's coordinates, moved 5 pixels inward, so the
        // press lands on that tab.
        val (tx, ty) = IntArray(2).also(tabs[0]::getLocationInWindow).let { t -> IntArray(2).also(v::getLocationInWindow).let { r -> t[0] - r[0] + 5f to t[1] - r[1] + 5f } }
        val snapshot = v.findViewById<View>(R.id.imageWebView)
        assertTrue(touch(v, MotionEvent.ACTION_DOWN, tx, ty))

        // At 40 the container's alpha is 0.6. The page is swapped for its snapshot and the overlay
        // stops taking touches, so they reach the game behind it.
        slide(40)
        assertEquals(0.6f, v.findViewById<View>(R.id.menu_web_container_potrait).alpha, 0.001f)
        assertEquals(View.VISIBLE, snapshot.visibility)
        assertEquals(View.GONE, webView.visibility)
        assertFalse(touch(v, MotionEvent.ACTION_DOWN, tx, ty))

        // At 80 the live WebView comes back and touches are taken again.
        slide(80)
        assertEquals(View.GONE, snapshot.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(touch(v, MotionEvent.ACTION_DOWN, tx, ty))
        // Back from see-through, a press beside the version text, on the overlay itself, is kept so its release arrives
        assertTrue(touch(v, MotionEvent.ACTION_DOWN, 5f, v.findViewById<View>(R.id.txtVersion).top + 2f))
    }

    @Test
    @Config(shadows = [PictureWebView::class])
    fun aPageFinishingWhileSeeThroughInPortraitKeepsTheSnapshotShown() {
        open()
        val webView = loadedWebView()
        slide(40)
        // Even when the page finishes again, the WebView must stay hidden while the overlay is
        // see-through.
        webView.webViewClient.onPageFinished(webView, url("news"))
        assertEquals(View.GONE, webView.visibility)
    }

    @Test
    fun infoLoadsItsPageWithoutTheTokenAndChannelListsChannelsWithCurrentChecked() {
        open()
        v.findViewById<View>(R.id.btnInfo).performClick()
        assertEquals("https://wikipedia.org", web.lastLoadedUrl)
        // Info sends no extra headers at all, not even an empty map.
        assertNull(web.lastAdditionalHttpHeaders)
        v.findViewById<View>(R.id.btnChannel).performClick(); idle()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Channel", shadowOf(d).title)
        assertEquals(listOf("PROD", "DEV", "STAG", "SANDBOX", "REVIEW"), shadowOf(d).items.map { it.toString() })
        // The second channel, "DEV", is the one checked.
        assertEquals(1, d.listView.checkedItemPosition)
    }
}

/** Robolectric's WebView provider answers capturePicture with null; a device gives the page's picture. */
@Implements(WebView::class)
class PictureWebView : ShadowWebView() {
    @Implementation
    protected fun capturePicture() = Picture()
}
