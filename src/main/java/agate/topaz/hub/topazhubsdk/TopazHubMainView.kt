/*
 * A fragment that lays a hub overlay over the host activity, with a row of icon tabs above a web
 * view that loads the chosen tab's page. Initialize must run first: it stores the activity and
 * context, opens the shared preferences, fills the saved menu lists from the stored menu JSON or
 * the bundled default, starts the pop-up category fetch and registers a connectivity receiver.
 * onCreateView then builds the tabs from either the new or the saved lists and loads one through
 * SetWebView. CheckMenuUpdate, run off the main thread by GetOverlayMenuAsyncTask, downloads the
 * menu JSON, rewrites the stored file when the version is newer and calls ImplementNewMenuUpdates.
 * That method fills the new lists, and hasDownloadedNewMenuDataFile decides which set the next
 * onCreateView uses. The rest handles the transparency seek bar, minimising to a draggable
 * floating button, closing, and the news-category dialog.
 */
package agate.topaz.hub.topazhubsdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.RequiresApi

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Okio

import org.json.JSONObject

/**
 * One instance holds every piece of overlay state, so the flags below carry over between detach
 * and reattach. A later onCreateView therefore sees what earlier calls left behind.
 */
class TopazHubMainView : Fragment() {
    /**
     * Shown in the version label and placed in the web view user agent.
     */
    private val sdkVersion = "1.0.5.0-ESS"
    /**
     * API level of the device, read once when the instance is built and placed in the user agent.
     */
    val osVersion = Build.VERSION.SDK_INT
    val TAG = "TOPAZ-CORE"
    private val TAG_OVERLAY = "TOPAZ-OVERLAY"
    private var viewFragment: View? = null
    /**
     * Set by onCreateView and cleared by CloseOverlay. MinimizeOverlay and CloseOverlay do nothing
     * unless it is true.
     */
    private var isOpen = false
    /**
     * Set by MinimizeOverlay and cleared by CloseOverlay. It blocks a second minimise while the
     * floating button is already up.
     */
    var isMinimize = false
    /**
     * Set as soon as CheckMenuUpdate starts, before the download or the version check has
     * succeeded.
     */
    var hasCheckMenuUpdate = false
    /**
     * Set only by Initialize. onCreateView, SetWebView and the menu loaders dereference it with
     * !!, so Initialize has to come first.
     */
    var thisFragmentActivity: Activity? = null
    private var contextActivity: Context? = null
    /**
     * Captured once per onCreateView. The seek bar, SetWebView, MinimizeOverlay and
     * OnTransparentMode all read this stored value rather than the current configuration.
     */
    var screenOrientation: Int? = null
    private var dialogBuilder: AlertDialog.Builder? = null
    private var viewPopUpMenu: View? = null
    private var listView: ListView? = null
    var popUpMenuDialog: AlertDialog? = null
    private var layoutActivity: FrameLayout? = null
    private var fabLayoutContainer: FrameLayout? = null
    private var floatingActionButton: ImageButton? = null
    private var floatingTrashButton: ImageButton? = null

    /**
     * When set and present in the alias list being opened, it decides the opening tab and
     * overrides tabIndexOpen.
     */
    var tabIndexAlias: String? = null
    /**
     * Index of the tab opened first. onCreateView resets it to 0 when it is past the end of the
     * list.
     */
    var tabIndexOpen: Int? = 0
    /**
     * Records the index passed to SetWebView. Pages that are not tabs, such as the info page and
     * pop-up categories, record 99.
     */
    var activeButtonMenuIndex: Int? = null
    /**
     * Starts true. Initialize replaces it with darkMode.toBoolean(), which is true only for the
     * text "true" in any letter case.
     */
    private var isDarkMode = true
    var isTransparent = false
    /**
     * Starts true, and this class only reads it. It picks which web view CreateTempImageWebView
     * photographs.
     */
    var isLoadingWeb = true
    var canvas: Canvas? = null
    private val urlBuilder = UrlBuilder()
    var gameTitle: String? = null
    var webProfileIndex: String? = null
    private var imageWebView: ImageView? = null
    private var imageButtonContainer: ImageView? = null
    private val unitySendMessageListener = UnitySendMessageListener()
    private val disableTransparentOverlay = DisableTransparentOverlay()
    private val dpToPxConverter = DpToPxConverter()
    private var accessTokenInjectorHandler = AccessTokenInjectorHandler()

    /**
     * Set when a transparent snapshot is taken and never cleared in this class. From then on,
     * every release above the threshold calls OnNotTransparentMode.
     */
    private var isFromTransparent = false
    var image: Bitmap? = null
    /**
     * Set true at the end of Initialize and false by CloseOverlay.
     */
    private var overlayIsInitialized = false
    /**
     * Decides whether the category dialog shows the list view or a plain message.
     */
    private var isAnyCategoryPopupMenu = false
    /**
     * A fresh task is built on every Initialize, because an AsyncTask instance can be executed
     * only once.
     */
    private var getPopUpJsonAsyncTask: GetPopUpJsonAsyncTask? = null

    val TOKEN_PREF_NAME = "token-agateid"
    val USER_ID_PREF_NAME = "user_info"
    private val IS_FRESH_INSTALL = "is-fresh-install"
    private var tokenSharedPref: SharedPreferences? = null
    var userIdSharedPref: SharedPreferences? = null
    private var isFreshInstallSharedPref: SharedPreferences? = null

    /**
     * Backs popUpMenuAdapter. SetPopUpJson empties it and refills it from each category response.
     */
    private var popUpModelArrayList: ArrayList<PopUpMenuModel> = ArrayList()
    private var popUpMenuAdapter: PopUpMenuAdapter? = null
    private var mMenuDataJson: JSONObject? = null
    private var mPopUpMenuJson: JSONObject? = null
    /**
     * SetWebView fills it, mapping tokenKey to the stored token or to the "NO TOKEN" fallback.
     */
    var tokenHashMap: HashMap<String, String> = HashMap()
    private var connectivityStatusReceiver: ConnectivityStatusReceiver? = null
    private var connectivityManager: ConnectivityManager? = null
    private var baseUrl: String? = ConfigurationSettings.defaultBaseUri
    /**
     * Chooses the self-update URL in GetOverlayMenuAsyncTask. It is also passed to UrlBuilder and
     * to the channel list.
     */
    var baseUriState: String? = null
    /**
     * Appended as a gameId query parameter to every tab URL when the menu lists are built.
     */
    var gameId: String = "YOUR_GAME_ID"
    /**
     * The key under which the stored token is placed in tokenHashMap.
     */
    private var tokenKey: String? = "Authorization"
    private var tokenLogin: String? = null
    /**
     * Chooses between the new and saved lists in onCreateView. Only the finally block of
     * ImplementNewMenuUpdates changes it.
     */
    private var hasDownloadedNewMenuDataFile = false

    /**
     * The three saved lists are read together by index. Entry i of each belongs to the same tab,
     * so each loader adds to all three in one step.
     */
    private var savedMenuAliasList: MutableList<String> = mutableListOf()
    private var savedMenuIconsList: MutableList<Bitmap> = mutableListOf() // Bitmap list
    private var savedMenuUrlList: MutableList<String> = mutableListOf()

    /**
     * Filled only by ImplementNewMenuUpdates from the downloaded menu file, and used once
     * hasDownloadedNewMenuDataFile is true.
     */
    private var newMenuAliasList: MutableList<String> = mutableListOf()
    private var newMenuIconsList: MutableList<Bitmap> = mutableListOf() // Bitmap list
    private var newMenuUrlList: MutableList<String> = mutableListOf()

    /**
     * Tab image views in list order. SetActiveButton recolours them by position, and the floating
     * button listener receives this same list.
     */
    private var menuButtonList: ArrayList<ImageView> = ArrayList()
    private var fabMenuButtonList: ArrayList<ImageButton> = ArrayList()

    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isOpen = true  // overlay is opened boolean

        // The orientation is read at view creation, so a rotation while the overlay is open is not
        // seen by the handlers below until the view is rebuilt.
        screenOrientation = thisFragmentActivity!!.resources.configuration.orientation // Returning screen orientation
        // The clamp, the alias lookup and the tabs use the lists that the page opens from. A
        // matching alias overrides the clamped index.
        val openUrlList = if (hasDownloadedNewMenuDataFile) newMenuUrlList else savedMenuUrlList
        val openAliasList = if (hasDownloadedNewMenuDataFile) newMenuAliasList else savedMenuAliasList
        val openIconsList = if (hasDownloadedNewMenuDataFile) newMenuIconsList else savedMenuIconsList
        // With three tabs and tabIndexOpen at 5, the index falls back to 0. The !! needs
        // tabIndexOpen to be non-null here.
        if (tabIndexOpen!! >= openUrlList.size) {
            tabIndexOpen = 0
            Log.d(TAG_OVERLAY, "ERROR - Tab Index is larger than tab menu array size.")
        }
        // With aliases [news, shop] and alias shop, tabIndexOpen becomes 1 whatever index was set.
        // An alias that is not in the list leaves the clamped index alone.
        tabIndexAlias?.let {
            if (openAliasList.indexOf(it) >= 0) {
                tabIndexOpen = openAliasList.indexOf(it)
            }
        }

        // The two layouts use different ids for the web container and the main web view. That is
        // why every later lookup branches on screenOrientation.
        viewFragment = if (screenOrientation!! == Configuration.ORIENTATION_PORTRAIT) {
            inflater.inflate(R.layout.view_frame_potrait, container, false)
        } else {
            inflater.inflate(R.layout.view_frame_landscape, container, false)
        }

        // Accessing content view
        layoutActivity = thisFragmentActivity!!.findViewById(android.R.id.content)

        // Padding in density pixels: 15 dp at a density of 2.0 gives 30 px on every side of each
        // tab icon.
        val displayMetrics = thisFragmentActivity!!.resources.displayMetrics
        val paddingDP = 15
        val paddingPx = (paddingDP * displayMetrics.density).toInt()

        val buttonContainer = viewFragment!!.findViewById<LinearLayout>(R.id.button_container)
        // Dark and light mode differ only in the bar colour and the seek bar drawable. Tab colours
        // are chosen in the loop and in SetActiveButton.
        if (isDarkMode) {
            // Background of menu button set
            buttonContainer.setBackgroundResource(R.color.nonactive_menu_button_dark_mode)

            // Background of SeekBar set
            val seekBarTransparency = viewFragment!!.findViewById<SeekBar>(R.id.seekBarTransparency)
            seekBarTransparency.progressDrawable =
                thisFragmentActivity!!.resources.getDrawable(R.drawable.agate_seek_bar_dark_mode)
        } else {
            // Background of menu button set
            buttonContainer.setBackgroundResource(R.color.nonactive_menu_button_light_mode)

            // Background of SeekBar set
            val seekBarTransparency = viewFragment!!.findViewById<SeekBar>(R.id.seekBarTransparency)
            seekBarTransparency.progressDrawable =
                thisFragmentActivity!!.resources.getDrawable(R.drawable.agate_seek_bar_light_mode)
        }
        // Cleared so that buttons from a previous view of this fragment are dropped.
        // SetActiveButton then indexes only the tabs of the view being built.
        menuButtonList.clear()

        // Button- set menu button icons
        for (index in 0 until openUrlList.size) {
            // Layout Parameters
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )

            // Create new image view
            val imageView = ImageView(thisFragmentActivity)

            // Set id for that imageView.
            imageView.id = index

            // Set Bitmap image - image button
            imageView.setImageBitmap(openIconsList[index])

            // Click events - image button
            imageView.setOnClickListener {
                // The index is captured per tab, so a click loads that tab's URL and moves the
                // highlight to it.
                SetWebView(openUrlList[index], index)
                SetActiveButton(index)
            }

            // Each tab gets weight 1, so the tabs share the bar width equally.
            imageView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            imageView.layoutParams = layoutParams

            // Active or non active button
            if (tabIndexOpen != null && index == tabIndexOpen) {
                if (isDarkMode) {
                    imageView.setBackgroundResource(R.drawable.agate_button_active_background_color)
                } else {
                    imageView.setBackgroundResource(R.color.active_menu_button_light_mode)
                }
            }

            // Add image button to linear layout
            buttonContainer.addView(imageView, layoutParams)
            // Added in the same order as the lists, so button position equals tab index.
            menuButtonList.add(imageView)
        }

        // Button - Overlay close
        viewFragment!!.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            CloseOverlay()
        }

        // Button - Overlay minimize
        viewFragment!!.findViewById<ImageView>(R.id.btnMinimize).setOnClickListener {
            MinimizeOverlay()
        }

        // Button - Overlay menu transparency
        viewFragment!!.findViewById<SeekBar>(R.id.seekBarTransparency)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Belongs to this listener, so it is reset whenever the view is rebuilt. Only the
                // landscape branch reads it, to avoid taking a second snapshot while the bar stays
                // low.
                var tempImgIsCreated: Boolean? = false

                // Maps progress to view alpha as (progress + 20) / 100, so progress 0 gives 0.2
                // and progress 60 gives 0.8. The background drawable takes alpha on a 0 to 255
                // scale and gets progress + 20 directly.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (screenOrientation!! == Configuration.ORIENTATION_PORTRAIT) {
                        viewFragment!!.findViewById<LinearLayout>(R.id.menu_web_container_potrait)
                            .alpha = (progress.toFloat() + 20) / 100
                        viewFragment!!.findViewById<Button>(R.id.btnChannel).alpha = (progress.toFloat() + 20) / 100
                        viewFragment!!.findViewById<TextView>(R.id.txtVersion).alpha = (progress.toFloat() + 20) / 100
                        viewFragment!!.background.alpha = progress + 20
                    } else {
                        viewFragment!!.findViewById<View>(R.id.menu_web_container_landscape)
                            .alpha = (progress.toFloat() + 20) / 100
                        viewFragment!!.findViewById<Button>(R.id.btnChannel).alpha = (progress.toFloat() + 20) / 100
                        viewFragment!!.findViewById<TextView>(R.id.txtVersion).alpha = (progress.toFloat() + 20) / 100
                        viewFragment!!.background.alpha = progress + 20
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // this method intentionally empty
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    if (screenOrientation!! == Configuration.ORIENTATION_PORTRAIT) {
                        val webView =
                            viewFragment!!.findViewById<LinearLayout>(R.id.menu_web_container_potrait).findViewById<WebView>(
                                R.id.webView1
                            )
                        val loadingWebView =
                            viewFragment!!.findViewById<LinearLayout>(R.id.menu_web_container_potrait).findViewById<WebView>(
                                R.id.loadingWebView
                            )
                        // By the mapping above, an alpha of 0.8 or less means progress of 60 or
                        // less when the thumb is released.
                        if (viewFragment!!.findViewById<LinearLayout>(R.id.menu_web_container_potrait).alpha <= 0.8f) {

                            // The portrait branch snapshots on every release below the threshold.
                            OnTransparentMode(
                                webView,
                                viewFragment!!.findViewById(R.id.button_container),
                                loadingWebView
                            )
                            tempImgIsCreated = true
                            isFromTransparent = true
                            isTransparent = true
                        } else {
                            // Restoring needs the snapshot image views that only
                            // CreateTempImageWebView assigns, so it happens only after a snapshot
                            // has been taken.
                            if (isFromTransparent) {
                                OnNotTransparentMode(webView, viewFragment!!.findViewById(R.id.button_container))
                            }
                            tempImgIsCreated = false
                            isTransparent = false
                        }
                    } else {
                        val webView =
                            viewFragment!!.findViewById<View>(R.id.menu_web_container_landscape).findViewById<WebView>(
                                R.id.webViewLandscape
                            )
                        val loadingWebView =
                            viewFragment!!.findViewById<View>(R.id.menu_web_container_landscape).findViewById<WebView>(
                                R.id.loadingWebView
                            )
                        if (viewFragment!!.findViewById<View>(R.id.menu_web_container_landscape).alpha <= 0.8f) {
                            // A second release below the threshold keeps the first snapshot
                            // instead of photographing views that are already hidden.
                            if (!tempImgIsCreated!!) {
                                OnTransparentMode(
                                    webView,
                                    viewFragment!!.findViewById(R.id.button_container),
                                    loadingWebView
                                )
                                tempImgIsCreated = true
                                isFromTransparent = true
                            }
                            isTransparent = true
                        } else {
                            // Also runs on a release above the threshold when the overlay was
                            // already opaque, once any earlier snapshot exists.
                            if (isFromTransparent) {
                                OnNotTransparentMode(webView, viewFragment!!.findViewById(R.id.button_container))
                            }
                            tempImgIsCreated = false
                            isTransparent = false
                        }
                    }
                }
            })

        // Button - Info
        viewFragment!!.findViewById<ImageView>(R.id.btnInfo).setOnClickListener {
            // Loads a fixed page and records index 99. SetWebView does not recolour the tabs, so
            // the old tab still shows as active.
            SetWebView("https://wikipedia.org", 99)
        }

        // Button - Channel
        viewFragment!!.findViewById<Button>(R.id.btnChannel).setOnClickListener {
            // A new listener object is built on every click, holding the current view and base URI
            // state.
            ChannelButtonClickListener(viewFragment!!, baseUriState).ShowChannelList(contextActivity)
        }

        // Button - Pre-set version Id
        val txtVersion = viewFragment!!.findViewById<TextView>(R.id.txtVersion)
        txtVersion.text = "V.$sdkVersion"

        // WebView - pre-set url and default menu url
        SetWebView(openUrlList[tabIndexOpen!!], tabIndexOpen)

        // Runs after every listener is attached and the first page has started loading.
        unitySendMessageListener.OnOverlayIsOpened()
        Log.d(TAG_OVERLAY, "Overlay is opened.")

        return viewFragment
    }

    /**
     * Stores what every later call relies on, then loads the menu lists and starts the background
     * work. It can be called again, and a second call first drops the receiver registered by the
     * first.
     */
    fun Initialize(activity: Activity, contextActivity: Context, langCodes: Array<String>, langNames: Array<String>,
                   langDefaultString: String, darkMode: String, baseUriState: String, gameId: String, gameTitle: String) {

        // A receiver from an earlier Initialize is unregistered from the activity it was registered
        // on, unless that activity is destroyed, which has already dropped it.
        connectivityStatusReceiver?.let { if (!thisFragmentActivity!!.isDestroyed) thisFragmentActivity!!.unregisterReceiver(it) }
        thisFragmentActivity = activity
        this.baseUriState = baseUriState
        this.contextActivity = contextActivity
        this.gameId = gameId
        this.gameTitle = gameTitle
        // For example, "TRUE" gives dark mode, while "yes" or an empty value gives light mode.
        isDarkMode = darkMode.toBoolean()

        tokenSharedPref = contextActivity.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE)
        userIdSharedPref = contextActivity.getSharedPreferences(USER_ID_PREF_NAME, Context.MODE_PRIVATE)
        // Writes the category URI into shared ConfigurationSettings state, so the last Initialize
        // decides it for every reader.
        ConfigurationSettings.mPopUpCategoryUri = urlBuilder.PopUpCategoryUrl(baseUriState).toString()
        // Only created here. It runs further down, and only when a network is connected.
        getPopUpJsonAsyncTask = GetPopUpJsonAsyncTask(this@TopazHubMainView)

        isFreshInstallSharedPref =
            this.contextActivity!!.getSharedPreferences(IS_FRESH_INSTALL, Context.MODE_PRIVATE)

        connectivityManager = thisFragmentActivity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only the URL list is emptied here. That lets the isEmpty check below reflect this call's
        // load alone.
        savedMenuUrlList.clear()
        menuButtonList.clear()
        fabMenuButtonList.clear()

        ConfigurationSettings.mGameId = gameId

        // The same file that CheckMenuUpdate writes and that ImplementNewMenuUpdates and
        // GetMissingIconAsyncTask read.
        val menuDataJsonFile =
            File("${thisFragmentActivity!!.application.filesDir.absolutePath}/menuData/menu_data_json.json")

        // A missing preference reads as true. The flag is flipped before loading, so only the
        // first Initialize after install goes straight to the bundled menu.
        if (isFreshInstallSharedPref!!.getBoolean(IS_FRESH_INSTALL, true)) {
            isFreshInstallSharedPref!!.edit().putBoolean(IS_FRESH_INSTALL, false).apply()
            ImplementDefaultMenu()
        } else {
            // With no saved file, or no saved tab whose icon is there yet, the bundled default menu is used.
            if (menuDataJsonFile.exists()) ImplementSavedMenuFile()
            if (savedMenuUrlList.isEmpty()) ImplementDefaultMenu()
        }

        // Launching async task to get pop-up menu Json file

        if (connectivityManager!!.activeNetworkInfo != null && connectivityManager!!.activeNetworkInfo.isConnected) {
            // The task is given the category menu URL built from the base URI state.
            getPopUpJsonAsyncTask!!.execute(urlBuilder.BaseUrlToGetPopUpMenu(baseUriState))      // Getting the category pop up menu that hosted on pop up server using REST API
        }

        // Connectivity status receiver to check when the devices enter connection status
        connectivityStatusReceiver = ConnectivityStatusReceiver(this)
        // Listens for the system connectivity broadcast. onDetach or the next Initialize
        // unregisters it from the same activity.
        val filterConnectivityStatusReceiver = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        thisFragmentActivity!!.registerReceiver(connectivityStatusReceiver, filterConnectivityStatusReceiver)

        unitySendMessageListener.OnInitializedHub()

        // Set last, after the receiver is registered and the listener has been notified.
        overlayIsInitialized = true
        Log.d(TAG_OVERLAY, "Topaz Hub is Initialized.")
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun InjectAgateAccessToken(agateToken: String?, userId: String?) {
        // The injector stores the token and user id using the context from Initialize, so
        // Initialize must have run. SetWebView reads the stored token again on each load.
        accessTokenInjectorHandler.InjectAgateAccessToken(agateToken, userId, contextActivity!!)
        unitySendMessageListener.OnAgateTokenAndUserIdIsInjected()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun RemoveAgateAccessToken() {
        // Removal goes through the same injector and context, and the listener is told afterwards.
        accessTokenInjectorHandler.RemoveAgateAccessToken(contextActivity!!)
        unitySendMessageListener.OnAgateTokenAndUserIdIsDeleted()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun OnTransparentMode(webView: WebView?, buttonMenuContainer: View?, loadingWebView: WebView?) {

        // The snapshot is taken first, while the real views are still shown, so the images can
        // stand in for them once they are hidden below.
        CreateTempImageWebView(webView, buttonMenuContainer, loadingWebView)
        // While see-through, touches on the overlay pass to the game.
        disableTransparentOverlay.isClickThrough = true
        // The listener is set on the whole fragment view, and its click-through flag is switched
        // on just before.
        viewFragment!!.setOnTouchListener(disableTransparentOverlay)

        // A null orientation is handled like landscape. Landscape keeps the tab bar's space with
        // INVISIBLE, while portrait collapses it with GONE.
        if (screenOrientation == null || screenOrientation != Configuration.ORIENTATION_PORTRAIT) {
            buttonMenuContainer!!.visibility = View.INVISIBLE
            webView!!.visibility = View.GONE
            loadingWebView!!.visibility = View.GONE
        } else
        {
            buttonMenuContainer!!.visibility = View.GONE
            webView!!.visibility = View.GONE
            loadingWebView!!.visibility = View.GONE
        }
    }

    fun OnNotTransparentMode(webView: WebView?, buttonMenuContainer: View?) {
        // Switches click-through off on the same listener object that OnTransparentMode installed.
        disableTransparentOverlay.isClickThrough = false
        isTransparent = false
        // Both image views must already be set by CreateTempImageWebView, or these !! calls throw.
        // The loading web view is not shown again here.
        imageWebView!!.visibility = View.GONE
        imageButtonContainer!!.visibility = View.GONE
        webView!!.visibility = View.VISIBLE
        buttonMenuContainer!!.visibility = View.VISIBLE
    }

    fun CreateTempImageWebView(webView: WebView?, buttonMenuContainer: View?, loadingWebView: WebView?) {
       if (!isLoadingWeb) {
           imageWebView = view!!.findViewById<ImageView>(R.id.imageWebView)
           // The picture is drawn into a bitmap the size of the view. A view with zero width or
           // height makes createBitmap throw.
           val webViewPicture = webView!!.capturePicture()
           val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
           val canvas = Canvas(bitmap)
           webViewPicture.draw(canvas)
           imageWebView!!.setImageBitmap(bitmap)
           imageWebView!!.visibility = View.VISIBLE
           imageButtonContainer = view!!.findViewById<ImageView>(R.id.imageButtonContainer)
           // The drawing cache is on only long enough to copy it into a new bitmap, then switched
           // off again.
           buttonMenuContainer!!.isDrawingCacheEnabled = true
           val buttonContainerBitmap = Bitmap.createBitmap(buttonMenuContainer.drawingCache)
           buttonMenuContainer.isDrawingCacheEnabled = false
           imageButtonContainer!!.setImageBitmap(buttonContainerBitmap)
           imageButtonContainer!!.visibility = View.VISIBLE
       } else {
           imageWebView = view!!.findViewById<ImageView>(R.id.imageWebView)
           val loadingWebViewPicture = loadingWebView!!.capturePicture()
           val bitmap = Bitmap.createBitmap(loadingWebView.width, loadingWebView.height, Bitmap.Config.ARGB_8888)
           val canvas = Canvas(bitmap)
           loadingWebViewPicture.draw(canvas)
           imageWebView!!.setImageBitmap(bitmap)
           imageWebView!!.visibility = View.VISIBLE
           imageButtonContainer = view!!.findViewById<ImageView>(R.id.imageButtonContainer)
           buttonMenuContainer!!.isDrawingCacheEnabled = true
           val buttonContainerBitmap = Bitmap.createBitmap(buttonMenuContainer.drawingCache)
           buttonMenuContainer.isDrawingCacheEnabled = false
           imageButtonContainer!!.setImageBitmap(buttonContainerBitmap)
           imageButtonContainer!!.visibility = View.VISIBLE
       }
    }

    /**
     * Sets the background of every tab. With four tabs and index 2, tabs 0, 1 and 3 get the
     * inactive colour and tab 2 the active one. A null index, or one past the end such as 99,
     * leaves every tab inactive.
     */
    private fun SetActiveButton(index: Int?) {
        // loop all the button and set non active buttons
        var buttonIndex = 0
        val size = menuButtonList.size
        while (buttonIndex < size) {
            if (index == null || buttonIndex != index) {
                if (isDarkMode) {
                    menuButtonList[buttonIndex].setBackgroundResource(R.color.nonactive_menu_button_dark_mode)
                } else {
                    menuButtonList[buttonIndex].setBackgroundResource(R.color.nonactive_menu_button_light_mode)
                }
            } else {
                if (isDarkMode) {
                    menuButtonList[buttonIndex].setBackgroundResource(R.drawable.agate_button_active_background_color)
                } else {
                    menuButtonList[buttonIndex].setBackgroundResource(R.color.active_menu_button_light_mode)
                }
            }
            buttonIndex++
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    fun SetWebView(urlIndex: String?, index: Int?) {
        // Recorded first so other code can see the current page and tab even before loading
        // finishes.
        webProfileIndex = urlIndex
        activeButtonMenuIndex = index

        // launch loadingWebView to display loading screen
        val loadingWebView = viewFragment!!.findViewById<WebView>(R.id.loadingWebView)
        // The loading page is started first, so something shows while the main view loads. The
        // client set below receives this view and hides it when the page finishes.
        loadingWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // This asset is loaded on every call, including when switching tabs, so each switch shows
        // the loading screen again.
        loadingWebView.loadUrl("file:///android_asset/loading-agate.html");

        // launch mainWebView
        val webView = if (screenOrientation!! == Configuration.ORIENTATION_PORTRAIT) {
            viewFragment!!.findViewById<WebView>(R.id.webView1)
        } else {
            viewFragment!!.findViewById<WebView>(R.id.webViewLandscape)
        }
        val settings = webView.settings
        // JavaScript and DOM storage are on, and caching is off. Every load goes to the network.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setAppCacheEnabled(false)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // The user agent names the SDK version and the device API level.
        settings.userAgentString = "TopazWebView/$sdkVersion (Android $osVersion)"

        // Adding token to URL
        tokenLogin = tokenSharedPref!!.getString(TOKEN_PREF_NAME, "NO TOKEN")
        tokenHashMap[tokenKey!!] = tokenLogin!!

        // A new client is made for each load, bound to this URL and to the loading view that it
        // hides when done.
        val webViewClient = SetWebViewClient(this, webView, urlIndex!!, loadingWebView)
        webView.webViewClient = webViewClient
        // Only a hub host receives the Authorization entry, as an extra request header on this first load.
        webViewClient.LoadUrl(webView, urlIndex)
    }

    override fun onDetach() {
        super.onDetach()
        // The field is cleared after unregistering, so the check in Initialize does not unregister
        // the same receiver twice.
        if (thisFragmentActivity != null && connectivityStatusReceiver != null) {
            thisFragmentActivity!!.unregisterReceiver(connectivityStatusReceiver)
            connectivityStatusReceiver = null
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun MinimizeOverlay() {
        // Runs only once per open, while the overlay is not already minimised. Otherwise it only
        // logs.
        if (isOpen && !isMinimize) {

            isMinimize = true
            // The fragment view is made invisible rather than removed, so its web view keeps its
            // page for when the overlay returns.
            viewFragment!!.visibility = View.INVISIBLE

            val context = thisFragmentActivity!!.applicationContext

            // A new full-screen container is built on each minimise. It is transparent, so the
            // game shows through around the buttons.
            fabLayoutContainer = FrameLayout(context)
            fabLayoutContainer!!.setBackgroundColor(Color.TRANSPARENT)

            // Layout params exist only after the view is added to a parent. That is why the params
            // are read and changed after each addView below.
            layoutActivity!!.addView(fabLayoutContainer) // Adding fab layout to activity

            val fabLayoutContainerParams = fabLayoutContainer!!.layoutParams
            fabLayoutContainerParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            fabLayoutContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            fabLayoutContainer!!.layoutParams = fabLayoutContainerParams

            /**
             *  Trash button
             */

            // Trash button - Set image view
            floatingTrashButton = ImageButton(thisFragmentActivity)
            floatingTrashButton!!.setImageResource(R.drawable.agate_widgets_delete)
            floatingTrashButton!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
            floatingTrashButton!!.setBackgroundResource(R.drawable.agate_button_circle_shape)

            fabLayoutContainer!!.addView(floatingTrashButton) // Adding trash button to layout container

            // Trash button - Set layout params
            floatingTrashButton!!.visibility = View.GONE

            val floatingTrashButtonParams = floatingTrashButton!!.layoutParams
            // 50 dp square. The 25 dp offsets below are half of that, which centres the button on
            // the chosen line.
            floatingTrashButtonParams.height = dpToPxConverter.DpToPx(50)
            floatingTrashButtonParams.width = dpToPxConverter.DpToPx(50)
            floatingTrashButton!!.layoutParams = floatingTrashButtonParams

            // Portrait puts the trash button at the horizontal centre, 100 dp above the bottom.
            // Landscape puts it 100 dp in from the right edge and centres it vertically. At a
            // density of 2 and a width of 1080 px, portrait x is 540 - 50 = 490 px.
            if (screenOrientation!! == Configuration.ORIENTATION_PORTRAIT) {
                floatingTrashButton!!.x = (layoutActivity!!.width / 2f) - dpToPxConverter.DpToPx(25)
                floatingTrashButton!!.y = layoutActivity!!.height.toFloat() - dpToPxConverter.DpToPx(100)
            } else {
                floatingTrashButton!!.x = layoutActivity!!.width.toFloat() - dpToPxConverter.DpToPx(100)
                floatingTrashButton!!.y = (layoutActivity!!.height / 2f) - dpToPxConverter.DpToPx(25)
            }


            // Closing through the trash button also hides both floating buttons, since
            // CloseOverlay only removes their container.
            floatingTrashButton!!.setOnClickListener {
                CloseOverlay()
                floatingActionButton!!.visibility = View.GONE
                floatingTrashButton!!.visibility = View.GONE
            }

            /**
             *   Floating action button
             */

            // Floating action button - Set image and floating button layout

            floatingActionButton = ImageButton(thisFragmentActivity)
            floatingActionButton!!.setImageResource(R.drawable.agate_widgets_topazicon2)
            floatingActionButton!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
            floatingActionButton!!.setBackgroundResource(R.drawable.agate_button_circle_shape)

            // Layout Container - Adding floating action button
            fabLayoutContainer!!.addView(floatingActionButton)

            // Floating action button - Set lay out params
            val floatingActionButtonParams = floatingActionButton!!.layoutParams
            // 65 dp square. Its -32 dp resting x below leaves about half of it off the left edge.
            floatingActionButtonParams.height = dpToPxConverter.DpToPx(65)
            floatingActionButtonParams.width = dpToPxConverter.DpToPx(65)
            floatingActionButton!!.layoutParams = floatingActionButtonParams

            // Set x
            floatingActionButton!!.x = layoutActivity!!.width / 8f

            // Set y
            floatingActionButton!!.y =
                (layoutActivity!!.height / 2f) - floatingActionButton!!.layoutParams.height / 2f

            // Over 200 ms the button moves to x = -32 dp, to the vertical centre, and fades to
            // half opacity.
            floatingActionButton!!.animate().x(dpToPxConverter.DpToPx(-32).toFloat()).setDuration(200).start()
            floatingActionButton!!.animate().y((layoutActivity!!.height / 2f) - (floatingActionButton!!.layoutParams.height / 2f)).setDuration(200).start()
            floatingActionButton!!.animate().alpha(0.5f).setDuration(200).start()

            // Floating action button - FloatingActionButtonListener call
            val floatingActionButtonListener = FloatingActionButtonListener(this, thisFragmentActivity, fabLayoutContainer, layoutActivity, view, floatingActionButton, floatingTrashButton, menuButtonList)
            floatingActionButtonListener.activity = thisFragmentActivity
            floatingActionButton!!.setOnTouchListener(floatingActionButtonListener)

            unitySendMessageListener.OnOverlayIsMinimized()
            Log.d(TAG_OVERLAY, "Overlay is minimized.")
        } else {
            Log.d(TAG_OVERLAY, "Overlay is not opened or is already minimized.")
        }
    }

    fun CloseOverlay() {
        // Does nothing when the overlay is not open. All state flags are reset before the views
        // are removed.
        if (isOpen) {
            isMinimize = false
            overlayIsInitialized = false
            isOpen = false
            isTransparent = false

            /**
             * Removing overlay from activity layout: the floating button's container while
             * minimised, else the wrapper view that holds this fragment, wherever it stands
             */
            layoutActivity!!.removeView(if (fabLayoutContainer?.parent != null) fabLayoutContainer else viewFragment!!.parent as View)

            // Detaching destroys the fragment view, so the next attach runs onCreateView again and
            // rebuilds the tabs.
            thisFragmentActivity!!.fragmentManager.beginTransaction().detach(this).commit() // detached Overlay
            // Emptied so that nothing indexes buttons of the destroyed view.
            menuButtonList.clear() // Clear menu buttons

            // Set transparency bar default
            val seekBarTransparency = viewFragment!!.findViewById<SeekBar>(R.id.seekBarTransparency)
            seekBarTransparency.progress = 100

            // The listener is told last, after removal and the detach have been requested.
            unitySendMessageListener.OnOverlayIsClosed()
            Log.d(TAG_OVERLAY, "Overlay is closed.")
        }
    }

    fun CheckIfOverlayIsOpen(): Boolean {
        return isOpen
    }

    // Self updating menu data json file
    fun CheckMenuUpdate(activity: Activity?, url: String?) {

        // Set before any work, so it is true even when the download or parse below fails.
        hasCheckMenuUpdate = true     // global flag to check if menu data is downloaded

        // The call below is synchronous. On Android it must run off the main thread, which
        // GetOverlayMenuAsyncTask provides.
        val okHttpClient = OkHttpClient.Builder().build()

        // The URL is dereferenced outside the try, so a null URL throws to the caller instead of
        // being caught.
        val request = Request.Builder().url(url!!).build()

        try {
            val response = okHttpClient.newCall(request).execute()
            val mJsonData = response.body()!!.string()
            mMenuDataJson = JSONObject(mJsonData)
            // The version is kept as whatever JSON type it has and compared through its text form
            // below.
            val mVersion: Any = mMenuDataJson!!["version"]

            // Json file path
            val filePath = "${activity!!.application.filesDir.absolutePath}/menuData"
            val menuDataJsonFile = "$filePath/menu_data_json.json"
            val file = File(menuDataJsonFile)
            val mFilePath = File(filePath)

            // mkdir creates only the last folder, under a files directory that already exists.
            if (mFilePath.exists() == false) {
                mFilePath.mkdir()
            }
            // Or it will create a new json file
            if (file.exists() == false) {
                try {
                    file.createNewFile()
                    val fileWriter = FileWriter(file, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(mJsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()
                    // Start implement new downloaded menu data json file when there is no json file in the directory
                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - menuDataJsonFile Not Exist. Creating the new one.")
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            } else {
                // Json File Directory
                val mCharset = Charset.forName("UTF-8")
                val mCharData = file.readText(mCharset)
                val mMenuDataJson = JSONObject(mCharData)

                // The SDK can get newer Json file in case of 'the version of the Json file for the web version' is higher number than 'the version of the Json file that apply in the local project'.
                val oldVersion = mMenuDataJson.getString("version").toString().split(".")
                val newVersion = mVersion.toString().split(".")

                // Parts are compared in order, major then minor then patch, and a part that is
                // strictly greater triggers a rewrite only when the parts before it are equal. For
                // example, new "1.2.0" over stored "1.1.9" rewrites at the minor step, while new
                // "1.0.5" over stored "1.1.0" does not. Both versions need at least three
                // dot-separated integers. A shorter version or a non-numeric part throws, and the
                // outer catch swallows it, leaving the stored file unchanged.
                if (newVersion[0].toInt() > oldVersion[0].toInt()) { // new main version is coming (delete existing file and get a newer json file from the webserver)
                    // The file is deleted and recreated, so the append-mode writer writes only the
                    // new JSON followed by one newline.
                    file.delete()
                    file.createNewFile()
                    val fileWriter = FileWriter(file, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(mJsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()
                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                } else if (newVersion[0].toInt() == oldVersion[0].toInt() && newVersion[1].toInt() > oldVersion[1].toInt()) // lower grade version is coming (delete existing file and get a newer json file from the webserver)
                {
                    file.delete()
                    file.createNewFile()
                    val fileWriter = FileWriter(file, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(mJsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()
                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                } else if (newVersion[0].toInt() == oldVersion[0].toInt() && newVersion[1].toInt() == oldVersion[1].toInt() && newVersion[2].toInt() > oldVersion[2].toInt()) // lowest version is coming (delete existing file and get a newer json file from the webserver)
                {
                    file.delete()
                    file.createNewFile()
                    val fileWriter = FileWriter(file, true)
                    val bufferedWriter = BufferedWriter(fileWriter)
                    bufferedWriter.append(mJsonData)
                    bufferedWriter.newLine()
                    bufferedWriter.close()
                    ImplementNewMenuUpdates(activity)
                    Log.d(TAG, "CheckMenuUpdate - get new JSON file.")
                } else {
                    Log.d(TAG, "CheckMenuUpdate - there is no update on new JSON file.")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds alias + ".png" inside the directory and returns it only when its canonical path stays
     * inside. Alias "news" passes, and an alias that climbs out with ".." gives null. The trailing
     * separator stops a sibling folder whose name starts with the directory's name from passing.
     */
    private fun resolveIconFile(directory: File, alias: String): File? {
        val file = File(directory, "$alias.png")
        return if (file.canonicalPath.startsWith(directory.canonicalPath + File.separator)) file else null
    }

    private fun ClearSavedMenuList() {
        savedMenuAliasList.clear()
        savedMenuIconsList.clear()
        savedMenuUrlList.clear()
    }

    /**
     * Rebuilds the new lists from the stored menu file. It downloads each tab icon into the icon
     * folder, then loads it back from disk. Any failure is caught, either per entry or for the
     * whole file.
     */
    private fun ImplementNewMenuUpdates(activity: Activity?) {
        try {
            val file = File(
                activity!!.application.filesDir.absolutePath + "/menuData/menu_data_json.json"
            )

            // Refilled from scratch, so a later update does not append its tabs to these.
            newMenuAliasList.clear()
            newMenuIconsList.clear()
            newMenuUrlList.clear()
            // The reader is closed by use once the text is read.
            val fileReader = FileReader(file)
            val mData = BufferedReader(fileReader).use { it.readText() }
            val jsonObject = JSONObject(mData)
            val mMenuArray = jsonObject.getJSONArray("menu")
            for (i in 0 until mMenuArray.length()) {
                val jsonObj = mMenuArray.getJSONObject(i)

                // More game and profile menu setting
                if (jsonObj.getString("alias") == "moregames") continue
                else if (jsonObj.getString("alias") == "profile") continue
                else if (jsonObj.getString("alias") == "agate_more_games") continue
                else if (jsonObj.getString("alias") == "agate_navigation_profile2") continue

                var iconBitmap: Bitmap? = null
                var mDirectoryPath = ""
                // A new client and a synchronous request are made for every icon, on the
                // background thread CheckMenuUpdate runs on.
                val okHttpClient = OkHttpClient.Builder().build()
                val mRequest = Request.Builder().url(jsonObj.getString("icon")).build()
                try {
                    val response = okHttpClient.newCall(mRequest).execute()

                    // An unsuccessful response leaves the bitmap null, and so does data that
                    // BitmapFactory cannot decode.
                    if (response.isSuccessful) {
                        try {
                            iconBitmap =
                                BitmapFactory.decodeStream(response.body()!!.byteStream())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    mDirectoryPath = activity.application.filesDir.absolutePath + "/icon"
                    val directoryFile = File(mDirectoryPath)
                    if (!directoryFile.exists()) {
                        directoryFile.mkdir()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    continue
                }
                try {
                    val newImageFile =
                        resolveIconFile(File(mDirectoryPath), jsonObj.getString("alias"))
                            ?: throw IOException("Invalid icon alias: ${jsonObj.getString("alias")}")
                    // Throws when the decode failed or the response was unsuccessful, before the
                    // file is opened, so nothing is written. The block below still loads an
                    // existing icon file for this alias if there is one.
                    val icon = iconBitmap!!
                    val outputStream = FileOutputStream(newImageFile)
                    // PNG is lossless, so the quality value has no effect on the file.
                    icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.flush()
                    outputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Implement and add image and url data into their list
                try {
                    val imageFile = resolveIconFile(
                        File(activity.application.filesDir.absolutePath + "/icon"),
                        jsonObj.getString("alias")
                    ) ?: throw IOException("Invalid icon alias: ${jsonObj.getString("alias")}")
                    val stream: InputStream = FileInputStream(imageFile)
                    // The alias is added once the icon file opens, so an entry without an icon
                    // adds no alias, icon or url.
                    newMenuAliasList.add(jsonObj.getString("alias"))
                    newMenuIconsList.add(stream.use { BitmapFactory.decodeStream(it) })
                    // The "potrait" key is read as spelled in the menu JSON. A URL of /news with
                    // gameId 42 becomes /news?gameId=42.
                    val jsonUrl = jsonObj.getJSONObject("url").getString("potrait")
                    newMenuUrlList.add("$jsonUrl?gameId=$gameId")
                    Log.d(TAG, "ImplementNewMenuUpdates - add icon done")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // True only when the new menu has a tab, so when reading, parsing or every icon fails
            // onCreateView keeps to the saved lists.
            hasDownloadedNewMenuDataFile = newMenuUrlList.isNotEmpty()
        }
    }

    /**
     * Rebuilds the saved lists from the stored menu file. There is no try here, so a read or parse
     * failure throws out of Initialize.
     */
    private fun ImplementSavedMenuFile() {
        ClearSavedMenuList()

        // Json file path
        val file = File("${thisFragmentActivity!!.application.filesDir.absolutePath}/menuData/menu_data_json.json")

        val fileReader = FileReader(file)
        val mData = BufferedReader(fileReader).use { it.readText() }
        val mMenuArray = JSONObject(mData).getJSONArray("menu")
        for (i in 0 until mMenuArray.length()) {
            val jsonObj = mMenuArray.getJSONObject(i)

            // Skip of overlay menu that is not for mobile platform
            if (jsonObj.getString("alias") == "agate_more_games") continue
            if (jsonObj.getString("alias") == "agate_navigation_profile2") continue

            // More game and profile menu setting
            if (jsonObj.getString("alias") == "moregames") continue
            if (jsonObj.getString("alias") == "profile") continue

            // load saved icon; the alias, icon and url are added together only when the file exists.
            val imageFile = resolveIconFile(
                File(thisFragmentActivity!!.application.filesDir.absolutePath + "/icon"),
                jsonObj.getString("alias")
            )
            if (imageFile != null && imageFile.exists()) {
                savedMenuAliasList.add(jsonObj.getString("alias"))
                val stream: InputStream = FileInputStream(imageFile)
                savedMenuIconsList.add(stream.use { BitmapFactory.decodeStream(it) })
                val jsonUrl = jsonObj.getJSONObject("url").getString("potrait")
                savedMenuUrlList.add("$jsonUrl?gameId=$gameId")
                Log.d(TAG, "ImplementSavedMenuFile - add icon done")
            } else {
                // A missing icon leaves the tab out this time. A new task fetches the icon for
                // this alias only, so the tab appears on the next Initialize.
                GetMissingIconAsyncTask().execute(jsonObj.getString("alias"))
                Log.d(TAG, "ImplementSavedMenuFile - icon not found")
            }
        }
    }

    /**
     * Reads the bundled default menu and appends to the saved lists without clearing them first.
     * Its icon field names a drawable in this package, not a URL.
     */
    private fun ImplementDefaultMenu() {
        val readOutStreamText =
            Okio.buffer(Okio.source(thisFragmentActivity!!.resources.openRawResource(R.raw.default_menu_data)))
        val defaultMenu = JSONObject(readOutStreamText.readString(Charset.forName("UTF-8"))).getJSONArray("menu")
        for (i in 0 until defaultMenu.length()) {
            val jsonObj = defaultMenu.getJSONObject(i)

            // Skip of overlay menu that is not for mobile platform
            if (jsonObj.getString("alias") == "agate_more_games") continue
            if (jsonObj.getString("alias") == "agate_navigation_profile2") continue

            // More game and profile menu setting
            if (jsonObj.getString("alias") == "moregames") continue
            if (jsonObj.getString("alias") == "profile") continue

            // Unlike the stored file, this source adds the alias before any icon check, so every
            // entry that is not skipped becomes a tab.
            savedMenuAliasList.add(jsonObj.getString("alias"))

            // load saved icon
            val iconId =
                thisFragmentActivity!!.resources.getIdentifier(
                    jsonObj.getString("icon"),
                    "drawable",
                    thisFragmentActivity!!.packageName
                )
            // The icon is looked up by resource name and type in this package, then decoded from
            // resources.
            savedMenuIconsList.add(BitmapFactory.decodeResource(contextActivity!!.resources, iconId))
            savedMenuUrlList.add(jsonObj.getJSONObject("url").getString("potrait") + "?gameId=" + gameId)
        }
    }

    // Parses the pop-up category menu Json and builds the category dialog
    fun SetPopUpJson(popUpMenuJsonString: String?) {
        // A null response does nothing, so any dialog built earlier stays in popUpMenuDialog.
        if (popUpMenuJsonString != null)
            try {
                mPopUpMenuJson = JSONObject(popUpMenuJsonString)
                val newsCategoryMenuArray = mPopUpMenuJson!!.getJSONArray("newsCategories")
                // An empty category array still builds a dialog, which shows the "No category menu
                // available." message instead of a list.
                if (newsCategoryMenuArray.length() > 0) {
                    isAnyCategoryPopupMenu = true

                    popUpModelArrayList.clear()
                    var i = 0
                    val mNewsCategoryMenuLength = newsCategoryMenuArray.length()
                    while (i < mNewsCategoryMenuLength) {
                        val jsonObj = newsCategoryMenuArray.getJSONObject(i)
                        // Each model gets the raw JSON object, then the five fields are read from
                        // it. A missing key throws to the outer catch, which leaves the list
                        // partly filled.
                        popUpModelArrayList.add(
                            PopUpMenuModel(jsonObj).apply {
                                this.name = jsonObj.getString("name")
                                this.gameId = jsonObj.getString("gameID")
                                this.id = jsonObj.getInt("id")
                                this.createDate = jsonObj.getString("createDate")
                                this.updateDate = jsonObj.getString("updateDate")
                            }
                        )
                        i++
                    }

                    // Setting adapter
                    popUpMenuAdapter = PopUpMenuAdapter(contextActivity!!, popUpModelArrayList)

                    viewPopUpMenu =
                        LayoutInflater.from(contextActivity).inflate(R.layout.v_dialog_popup, null, false)
                    listView = viewPopUpMenu!!.findViewById(R.id.lv_menu)
                    listView!!.adapter = popUpMenuAdapter
                    listView!!.onItemClickListener = openMenuListener
                } else {
                    isAnyCategoryPopupMenu = false
                }

                try {
                    // AlertDialog Builder
                    dialogBuilder = AlertDialog.Builder(thisFragmentActivity) // context is the activity
                    dialogBuilder!!.setTitle("News Category")
                    dialogBuilder!!.setIcon(R.drawable.ic_news_black_24dp)
                    dialogBuilder!!.setPositiveButton("Close") { dialog, _ -> dialog.dismiss() }
                    if (isAnyCategoryPopupMenu) {
                        dialogBuilder!!.setView(viewPopUpMenu)
                    } else {
                        dialogBuilder!!.setMessage("No category menu available.")
                    }
                    popUpMenuDialog = dialogBuilder!!.create()
                } catch (e: Exception) {
                    Log.d(TAG, e.printStackTrace().toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    /**
     * Loads the clicked category's page with index 99 and then dismisses the dialog. The category
     * name must be non-null.
     */
    private val openMenuListener =
        AdapterView.OnItemClickListener { _, _, position, _ -> // open web view
            val name = popUpMenuAdapter!!.getItem(position).name
            SetWebView(urlBuilder.BaseUrlForPopUpMenu(baseUriState!!, gameId, name!!), 99)
            popUpMenuDialog!!.dismiss()
        }

    @SuppressLint("StaticFieldLeak")
    inner class GetOverlayMenuAsyncTask : AsyncTask<Activity?, Void?, Void?>() {
        override fun doInBackground(vararg params: Activity?): Void? {
            when (baseUriState) {
                "REVIEW" -> CheckMenuUpdate(params[0], ConfigurationSettings.mSelfUpdateUriReview)

                "SANDBOX" -> CheckMenuUpdate(params[0], ConfigurationSettings.mSelfUpdateUriSandbox)

                "DEV" -> CheckMenuUpdate(params[0], ConfigurationSettings.mSelfUpdateUriDev)

                "PROD" -> CheckMenuUpdate(params[0], ConfigurationSettings.mSelfUpdateUriProduction)

                "STAG" -> CheckMenuUpdate(params[0], ConfigurationSettings.mSelfUpdateUriStaging)

                else -> {
                }
            }
            return null
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class GetMissingIconAsyncTask : AsyncTask<String?, Void?, Void?>() {
        override fun doInBackground(vararg params: String?): Void? {
            try {
                val file = File(
                    thisFragmentActivity!!.application.filesDir.absolutePath + "/menuData/menu_data_json.json"
                )

                val fileReader = FileReader(file)
                val mData = BufferedReader(fileReader).use { it.readText() }
                val jsonObject = JSONObject(mData)
                val mMenuArray = jsonObject.getJSONArray("menu")
                for (i in 0 until mMenuArray.length()) {
                    val jsonObj = mMenuArray.getJSONObject(i)


                    // Every matching entry is handled, so duplicate aliases each download to the
                    // same file and the last one written stays.
                    if (jsonObj.getString("alias") == params[0]) {
                        var iconBitmap: Bitmap? = null
                        val okHttpClient = OkHttpClient.Builder().build()
                        val mRequest = Request.Builder().url(jsonObj.getString("icon")).build()
                        try {
                            val response = okHttpClient.newCall(mRequest).execute()
                            if (response.isSuccessful) {
                                try {
                                    iconBitmap =
                                        BitmapFactory.decodeStream(response.body()!!.byteStream())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            val mDirectoryPath =
                                thisFragmentActivity!!.application.filesDir.absolutePath + "/icon"
                            val directoryFile = File(mDirectoryPath)
                            // The icon folder is created on first use, as in
                            // ImplementNewMenuUpdates.
                            if (directoryFile.exists() == false) {
                                directoryFile.mkdir()
                            }
                            try {
                                val newImageFile = resolveIconFile(
                                    File(mDirectoryPath),
                                    jsonObj.getString("alias")
                                ) ?: throw IOException("Invalid icon alias: ${jsonObj.getString("alias")}")
                                // A failed download throws here, before the file is opened, so
                                // no empty icon file is left to stand for the missing one.
                                val icon = iconBitmap!!
                                val outputStream = FileOutputStream(newImageFile)
                                icon.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                                outputStream.flush()
                                outputStream.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
