/*
 * Builds the WebChromeClient and WebViewClient that attachTo installs on a WebView. The view
 * client routes navigations through NavigationPolicy, re-injects page scripts after each finished
 * load, shows the loading overlay after a delay with a fallback hide, and shows a non-cancellable
 * offline dialog on load errors. The fields lastSiteUrl and recoveryReloadPending tie
 * onPageStarted, doUpdateVisitedHistory, onPageFinished and onRenderProcessGone together. A
 * renderer death rebuilds the main WebView and reloads the remembered URL once, falling back to
 * the /app page if that reload dies as well.
 */
package com.brasabex.app

import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brasabex.app.webview.CrashTracker
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brasabex.app.NavigationPolicyKt.apply
import com.brasabex.app.SiteConfigKt.loadSiteUrl

/**
 * Chrome and view clients for the app's WebViews, plus the offline dialog and
 * renderer-crash recovery.
 */
class WebClients(private val activity: MainActivity) {

    /** Last URL recorded by [rememberSiteUrl]; renderer-crash recovery reloads it. */
    private var lastSiteUrl: String? = null

    /** Set only while a recovery reload is in flight, so a second consecutive renderer
     *  death falls back to `/app` instead of looping on a URL that always crashes. */
    private var recoveryReloadPending = false

    /**
     * This is non-null while the dialog is up, and showOfflineDialog checks it so dialogs are
     * never stacked.
     */
    private var offlineDialog: AlertDialog? = null

    fun dismissOfflineDialog() {
        offlineDialog?.dismiss()
        // Clearing the field lets a later load error show the dialog again.
        offlineDialog = null
    }

    /**
     * Records [url] for renderer-crash recovery when NavigationPolicy treats it as a
     * finished-login URL. Called from onPageStarted and doUpdateVisitedHistory.
     */
    fun rememberSiteUrl(url: String?) {
        if (url != null && NavigationPolicy.INSTANCE.isLoginFinishedUrl(url)) {
            lastSiteUrl = url
        }
    }

    /**
     * Injects the page override script into [view]; the main WebView also gets the
     * page-ready watcher.
     */
    internal fun injectAllOverrides(view: WebView) {
        view.evaluateJavascript(PageScripts.pageOverrides(activity), null)
        // The comparison is by reference, so when webViewOrNull returns null no view matches and
        // only the overrides are injected.
        if (view === activity.webViewOrNull) {
            view.evaluateJavascript(PageScripts.pageReadyWatcher(activity), null)
        }
    }

    private fun showOfflineDialog() {
        activity.runOnUiThread(ClientRunnable(this, 0))
    }

    /** Chrome client for popups, permissions, progress, and the file chooser. */
    private fun chromeClient(): WebChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean = activity.fileChooser.open(webView, filePathCallback)

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Suppress noisy web-app console output from the log.
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            activity.webPermissions.handle(request)
        }

        // The WebView uses this result to decide whether a new window will be supplied through
        // resultMsg, and false cancels the popup.
        override fun onCreateWindow(
            view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message
        ): Boolean = activity.popups.create(resultMsg)

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            activity.loadingScreen.onPageProgress(newProgress.coerceAtMost(100))
        }
    }

    /** View client for navigation handling, URL memory, injection, and recovery. */
    private fun viewClient(): WebViewClient = object : WebViewClient() {
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // This is the legacy error callback. On API 23 and later the request-based overload
            // handles errors and limits them to the main frame, and the opposite SDK checks keep
            // each API level to one path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) showOfflineDialog()
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Sub-frame navigations (flagged on API 24+) go through the frame policy.
            val decision = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !request.isForMainFrame) {
                NavigationPolicy.INSTANCE.decideFrame(url)
            } else {
                // Main-frame navigations also consider whether the current page is a sign-in page.
                NavigationPolicy.INSTANCE.decideMainFrame(url, NavigationPolicy.INSTANCE.isSignInContextUrl(view.url))
            }
            // A true result stops the WebView from loading url itself, and false lets it proceed.
            return apply(decision, activity, url)
        }

        // This overload carries no frame information, so every URL that arrives here goes through
        // decideFrame.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
            apply(NavigationPolicy.INSTANCE.decideFrame(url), activity, url)

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame) showOfflineDialog()
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            // Remembering here as well as in onPageStarted also catches URL changes that arrive
            // only as history updates.
            super.doUpdateVisitedHistory(view, url, isReload)
            rememberSiteUrl(url)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            rememberSiteUrl(url)
            // While the first load is still running, reveal the loading overlay after a short delay.
            val loadingScreen = activity.loadingScreen
            // The 200 ms delay keeps fast loads from flashing the overlay. The runnable re-checks
            // both conditions because the load may complete, or the overlay may already be shown,
            // during the wait.
            if (!activity.initialLoadComplete && loadingScreen.overlay.visibility != View.VISIBLE) {
                activity.webView.postDelayed(DeferredActionRunnable(this@WebClients, 3, loadingScreen), WebClients.OVERLAY_SHOW_DELAY_MS)
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // A finished load ends any pending recovery reload.
            recoveryReloadPending = false
            CrashTracker.reset()
            // Persist cookies to storage.
            CookieManager.getInstance().flush()

            injectAllOverrides(view)
            activity.share.kickPendingSharePipelines()
            if (!activity.initialLoadComplete) {

                // Fallback: hide the overlay after OVERLAY_FALLBACK_HIDE_MS if the first load
                // still hasn't been marked complete.
                activity.webView.postDelayed(ClientRunnable(this@WebClients, 1), WebClients.OVERLAY_FALLBACK_HIDE_MS)
            }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
            val isMainWebView = view === activity.webViewOrNull
            Log.e(
                TAG,
                "WebView renderer gone; recreating WebView (main=$isMainWebView, reason=${if (detail?.didCrash() == true) "CRASH" else "OOM_KILL"})"
            )
            // Returning true tells the WebView the loss was handled, since false would let the
            // platform kill the app process. Other WebViews are left as they are.
            if (!isMainWebView) {
                // Only the main WebView is rebuilt here.
                return true
            }

            activity.initialLoadComplete = false

            // activity.webView is read after this call, so the reload goes to whatever WebView it
            // holds once recreation has run.
            activity.recreateMainWebView()

            // Reload the last recorded page, or `/app` if there is none. If the previous
            // recovery reload never finished, force `/app` so we never loop on a URL that
            // always crashes the renderer.
            var target = lastSiteUrl
            // Trace: a first crash on page P with no pending reload loads P and sets pending to
            // true. If P crashes again before onPageFinished, the pending flag forces /app, clears
            // lastSiteUrl and sets pending to false. A crash with nothing remembered also loads
            // /app.
            if (recoveryReloadPending) target = null
            if (target == null) target = "https://gemini.google.com/app"
            if (target == "https://gemini.google.com/app") lastSiteUrl = null
            recoveryReloadPending = target != "https://gemini.google.com/app"

            loadSiteUrl(activity.webView, target)
            return true
        }
    }

    /** Installs this class's chrome and view clients on [webView]. */
    fun attachTo(webView: WebView) {
        // Each call creates fresh client objects, but all of them share this instance's
        // lastSiteUrl, recoveryReloadPending and offlineDialog.
        webView.webChromeClient = chromeClient()
        webView.webViewClient = viewClient()
    }

    companion object {
        private const val TAG = "BrasabexApp"
        private const val OVERLAY_SHOW_DELAY_MS = 200L
        private const val OVERLAY_FALLBACK_HIDE_MS = 3_500L

        @JvmStatic
        fun showOfflineDialogOnUi(clients: WebClients) = with(clients) {
            // This can run once per failing request. The null check keeps at most one dialog, and
            // the lifecycle checks avoid showing one on an activity that is going away.
            if (activity.isFinishing || activity.isDestroyed || offlineDialog != null) return@with
            // Hide the loading overlay so the dialog is the only thing shown.
            val loadingScreen = activity.loadingScreen
            loadingScreen.overlay.visibility = View.GONE
            loadingScreen.stopLogoAnimation()
            offlineDialog = MaterialAlertDialogBuilder(activity)
                .setTitle("Connection problem")
                .setMessage("Couldn't load gemini.google.com. Check your internet connection and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", SettingsDialogListener(this, 1, loadingScreen))
                .setNegativeButton("Close app", DialogClickListener(0, this))
                .show()
        }

        /** The offline dialog's Retry button. */
        @JvmStatic
        fun retryFromOfflineDialog(clients: WebClients, loadingScreen: LoadingScreen, dialog: DialogInterface, which: Int) = with(clients) {
            offlineDialog = null
            // Resetting initialLoadComplete re-arms the delayed overlay show in
            // onPageStarted and the fallback hide in onPageFinished for the retried load.
            activity.initialLoadComplete = false
            loadingScreen.overlay.visibility = View.VISIBLE
            loadingScreen.startLogoAnimation()
            loadingScreen.syncProgressBar()
            loadSiteUrl(activity.webView, "https://gemini.google.com/app")
        }

        /** The offline dialog's Close app button. */
        @JvmStatic
        fun exitAppFromOfflineDialog(clients: WebClients, dialog: DialogInterface, which: Int) = with(clients) {
            offlineDialog = null
            activity.finishAffinity()
        }

        /** The delayed overlay show from onPageStarted. */
        @JvmStatic
        fun onPageStartedOnUi(clients: WebClients, loadingScreen: LoadingScreen) = with(clients) {
            if (activity.initialLoadComplete || loadingScreen.overlay.visibility == View.VISIBLE) {
                return@with
            }
            loadingScreen.overlay.visibility = View.VISIBLE
            loadingScreen.updateLogoForTheme()
            loadingScreen.startLogoAnimation()
            loadingScreen.syncProgressBar()
        }

        /** The fallback overlay hide from onPageFinished. */
        @JvmStatic
        fun onPageFinishedOnUi(clients: WebClients) = with(clients) {
            // The flag is read again when the runnable runs, so completion within the
            // 3,500 ms window cancels the hide.
            if (!activity.initialLoadComplete) activity.loadingScreen.hideNow()
        }
    }
}
