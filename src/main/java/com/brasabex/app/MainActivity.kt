/*
 * The app's one screen: hosts the main WebView at SiteConfig.HOME_URL under the loading overlay,
 * and joins the helpers that serve it (clients, bridge, downloads, image actions, sharing,
 * printing, file upload, site permissions, popups and the resume snapshot).
 */
package com.brasabex.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.brasabex.app.SiteConfigKt.loadSiteUrl
import com.brasabex.app.webview.CrashTracker
import com.brasabex.app.webview.WebViewManagerDialog
import com.brasabex.app.webview.WelcomeDialog
import kotlin.jvm.internal.Ref

/**
 * Set before LoadingScreen is built, because its init adds the overlay to this layout.
 */
class MainActivity : Activity() {
    /**
     * Null until createMainWebView finishes, while recreateMainWebView runs and after onDestroy;
     * webView throws on null through its !!.
     */
    var webViewOrNull: WebView? = null
    val webView: WebView get() = webViewOrNull!!
    lateinit var rootLayout: FrameLayout
    lateinit var loadingScreen: LoadingScreen
    lateinit var downloads: Downloads
    lateinit var share: ShareHandler
    internal lateinit var pagePrint: PagePrint
    lateinit var fileChooser: FileChooser
    lateinit var webPermissions: WebPermissions
    internal lateinit var popups: PopupManager
    private lateinit var clients: WebClients
    private lateinit var imageActions: ImageActions
    private var resumeSnapshot: ResumeSnapshot? = null

    /** Set once the page reports ready; the overlay is not shown again until a reload clears it. */
    var initialLoadComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the window is built with this theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        rootLayout = FrameLayout(this)
        setContentView(rootLayout)
        // Built before createMainWebView, which attaches clients, downloads and imageActions to
        // the new view.
        clients = WebClients(this)
        downloads = Downloads(this)
        share = ShareHandler(this)
        pagePrint = PagePrint(this)
        fileChooser = FileChooser(this)
        webPermissions = WebPermissions(this)
        popups = PopupManager(this)
        imageActions = ImageActions(this)
        // Built before the WebView, so the overlay is already there when the WebView goes in at
        // index 0 beneath it.
        loadingScreen = LoadingScreen(this)
        createMainWebView()
        loadSiteUrl(webView, SiteConfig.HOME_URL)
        loadingScreen.startLogoAnimation()
        share.handleShareIntent(intent)
        onRelaunch(intent)
        WelcomeDialog.showIfFirstRun(this)
        CacheCleaner.INSTANCE.sweep(this)
        resumeSnapshot = ResumeSnapshot.attachTo(this)
        if (AppPrefsKt.getAppPrefs(this).getBoolean("webview_optimize", false)) optimizeDisplay()
    }

    private fun createMainWebView() {
        val view = WebView(this)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            userAgentString = SiteConfig.USER_AGENT
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are set per WebView, so each new view, a recreated one included,
        // needs this call.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, SiteConfig.MAIN_THIRD_PARTY_COOKIES)
        clients.attachTo(view)
        // Added before any load, since an added interface appears only to pages loaded after the
        // call.
        view.addJavascriptInterface(WebAppBridge(this, view), WebAppBridge.NAME)
        downloads.attachTo(view)
        imageActions.attachTo(view)
        // Installed before the first load so the scripts run in that document too.
        PageScripts.installAtDocumentStart(view)
        applyWebViewBackground(view)
        // Index 0 keeps the WebView under the loading overlay and any popups.
        rootLayout.addView(view, 0, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Assigned last, so the field only ever holds a fully set-up view.
        webViewOrNull = view
    }

    /** Replaces a main WebView whose renderer died; repeated deaths offer the WebView picker. */
    fun recreateMainWebView() {
        // Removing the dead view frees index 0 for the new one; further work on the old view is
        // posted to run after this call.
        webViewOrNull?.let {
            rootLayout.removeView(it)
            rootLayout.post(ViewRunnable(it, 0))
        }
        webViewOrNull = null
        createMainWebView()
        // recordCrash counts crashes since the last CrashTracker.reset: the first and second only
        // rebuild the view, and the third and each later one also open the picker.
        if (CrashTracker.recordCrash() >= PICKER_AFTER_CRASHES) {
            // The dismiss listener needs the dialog before the dialog exists, so both share this
            // holder, which is filled in before show.
            val picker = Ref.ObjectRef<WebViewManagerDialog>()
            picker.element = WebViewManagerDialog(this, DismissDispatcher(picker, this, 0))
            picker.element.show()
        }
    }

    fun applyWebViewBackground(view: WebView) {
        view.setBackgroundColor(if (UiKt.isDarkMode(this)) Color.BLACK else Color.WHITE)
    }

    /** The assistant entry relaunches with an extra: put the composer in focus once it is ready. */
    private fun onRelaunch(intent: Intent?) {
        // A null intent or a missing extra gives something other than true and returns here.
        if (intent?.getBooleanExtra(RELAUNCH_EXTRA, false) != true) return
        share.waitForComposerReady(25_000) { share.settleComposerAfterAutoAttach() }
    }

    /** Asks for the highest refresh rate the display offers at its current size. */
    private fun optimizeDisplay() {
        // Display.Mode and supportedModes exist only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val display = windowManager.defaultDisplay
        val current = display.mode
        val modes = display.supportedModes.toList()
        Log.i(TAG, "display modes: " + modes.joinToString(", ", transform = DisplayModeFormatter()))
        // Only modes at the current physical size qualify: at 1080x2400 with 60 and 120 Hz modes
        // at that size and a 90 Hz mode at 720x1600, 120 Hz wins; no match returns.
        val best = modes.filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .maxByOrNull { it.refreshRate } ?: return
        window.attributes = window.attributes.apply { preferredDisplayModeId = best.modeId }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls see this intent instead of the launch one.
        setIntent(intent)
        share.handleShareIntent(intent)
        onRelaunch(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // fileChooser returns true when it took the result; otherwise the default handling runs.
        if (!fileChooser.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RequestCodes.CAMERA_FOR_CHOOSER -> fileChooser.onRequestPermissionsResult(requestCode, grantResults)
            RequestCodes.MEDIA_FOR_WEB -> webPermissions.onRequestPermissionsResult(requestCode)
            RequestCodes.STORAGE_FOR_DOWNLOAD -> downloads.onRequestPermissionsResult(requestCode, grantResults)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val view = webViewOrNull
        when {
            // Back closes the top popup first, then steps back in history, and only then leaves
            // the activity.
            popups.closeTop() -> {}
            view != null && view.canGoBack() -> view.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onPause() {
        resumeSnapshot?.capture()
        webViewOrNull?.onPause()
        popups.pauseAll()
        // flush writes cookies to storage, so the session survives if the process is killed in the
        // background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webViewOrNull?.onResume()
        popups.resumeAll()
        // Re-reads loading_progress, which may have changed on the settings screen.
        loadingScreen.syncProgressBar()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Each time focus returns, the resume snapshot is set to fade after FADE_OUT_DELAY_MS.
        if (hasFocus) resumeSnapshot?.scheduleFadeOut(ResumeSnapshot.FADE_OUT_DELAY_MS)
    }

    override fun onDestroy() {
        // Popups go before the main view; clearing webViewOrNull keeps later callbacks off a
        // destroyed view.
        popups.destroyAll()
        fileChooser.release()
        webViewOrNull?.let { destroyWebView(it) }
        webViewOrNull = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "BrasabexApp"
        const val RELAUNCH_EXTRA = "_brasabex_relaunched"
        /**
         * From this many crashes in a row, recreateMainWebView also shows the picker.
         */
        private const val PICKER_AFTER_CRASHES = 3

        /**
         * Detached from any parent, then stopped, before destroy; a view with no parent skips the
         * removal through the safe cast.
         */
        @JvmStatic
        fun destroyWebView(view: WebView) {
            (view.parent as? ViewGroup)?.removeView(view)
            view.stopLoading()
            view.destroy()
        }

        @JvmStatic
        fun formatDisplayMode(mode: Display.Mode): CharSequence =
            "${mode.physicalWidth}x${mode.physicalHeight}@${mode.refreshRate}Hz"

        /** The crash picker closed: restart when the user chose another WebView. */
        @JvmStatic
        fun onWebViewPickerDismissed(callback: Ref.ObjectRef<*>, activity: MainActivity, dialog: DialogInterface) {
            // The cast holds because recreateMainWebView puts a WebViewManagerDialog in the
            // holder; the restart comes only after a different provider was applied.
            if ((callback.element as WebViewManagerDialog).changedWebView()) AppRestartKt.restartApp(activity)
        }
    }
}
