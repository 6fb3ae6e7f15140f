/*
 * Creates and tracks the child WebViews that pages open as new windows, applies NavigationPolicy
 * to their navigations and closes them when a navigation leaves or sign-in ends. create builds
 * each popup with its own bridge and clients, records it in views and hands it back through the
 * transport message. The popup is added to the layout only when a navigation is allowed or a page
 * starts. Each popup's PopupState.loginChain is armed by sign-in chain URLs and consumed by
 * reloadMainAfterLogin when the popup closes, crashes or leaves. A login-finished URL is instead
 * loaded directly into the main WebView. remove takes a popup off the layout and out of views
 * before destroying it.
 */
package com.brasabex.app

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale
import com.brasabex.app.NavigationPolicyKt.apply
import com.brasabex.app.SiteConfigKt.loadSiteUrl

/**
 * Multi-window engine. Hosts the WebViews opened by window.open / target=_blank, including
 * sign-in popups, on the activity's root layout.
 *
 *  - attachOnce() adds a popup to the layout only if it is detached and still tracked.
 *  - When a sign-in chain finishes or its popup goes away, the main WebView is reloaded once.
 */
internal class PopupManager(private val activity: MainActivity) {

    /**
     * Kept in creation order, so closeTop treats the last attached entry as topmost. Only remove
     * takes entries out.
     */
    private val views = mutableListOf<WebView>()

    /** Per-popup sign-in chain state. */
    class PopupState {
        // Armed by any sign-in chain URL seen in this popup. It is cleared either by
        // reloadMainAfterLogin or when a login-finished page loads.
        var loginChain = false
    }

    private fun attachOnce(webView: WebView) {
        if (webView.parent != null) return
        // Checking membership means a late callback on a popup that remove already untracked
        // cannot put it back on screen.
        if (!views.contains(webView)) return
        try {
            activity.rootLayout.addView(webView)
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "attachOnce failed", t)
        }
    }

    private fun reloadMainAfterLogin(popupState: PopupState) {
        // The chain is consumed once, even if the reload below fails.
        if (!popupState.loginChain) return
        popupState.loginChain = false
        try {
            // Flush cookies before the main WebView reloads.
            CookieManager.getInstance().flush()
            // The main view reloads the fixed app URL, not the popup's last URL. If there is no
            // main WebView, nothing is loaded.
            activity.webViewOrNull?.let { loadSiteUrl(it, "https://gemini.google.com/app") }
        } catch (t: Throwable) {
            android.util.Log.e(TAG, "reloadMainAfterLogin failed", t)
        }
    }

    /**
     * Close a popup. With destroy=false, WebView.destroy() is posted to a later main-loop turn
     * instead of running inside the current callback.
     */
    private fun remove(webView: WebView, destroy: Boolean = false) {
        try {
            // The popup leaves the layout and the tracking list before it is destroyed. Any
            // exception is logged, which can leave the later steps undone.
            activity.rootLayout.removeView(webView)
            views.remove(webView)
            if (destroy) {
                webView.destroy()
            } else {
                // Posting through rootLayout defers destroy() until the current callback returns.
                // Most removals start inside the popup's own client callbacks.
                activity.rootLayout.post(ViewRunnable(webView, 2))
            }
        } catch (t: Exception) {
            android.util.Log.e(TAG, "Error removing popup", t)
        }
    }

    /**
     * An intercepted URL with a host closes the popup and runs the post-login reload of the
     * main WebView.
     */
    private fun removeForExternalLink(popupWebView: WebView, popupState: PopupState, url: String?) {
        if (url == null) return
        // A parse failure counts as having no host. A hostless URL such as mailto: or intent:
        // leaves the popup open, while any http(s) URL with a host closes it and runs the reload.
        val host = try {
            Uri.parse(url).host
        } catch (e: Exception) {
            null
        }
        if (host != null) {
            remove(popupWebView)
            reloadMainAfterLogin(popupState)
        }
    }

    /**
     * If the popup lands on an http(s) origin outside the allowlist, revoke the popup bridge's
     * trust.
     */
    private fun revokeTrustIfForeign(bridge: WebAppBridge, url: String?) {
        // Only http and https URLs with a host are checked; other schemes and allowlisted hosts
        // leave trust as it is.
        if (url.isNullOrEmpty()) return
        runCatching {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") return
            val host = uri.host ?: return
            if (NavigationPolicy.INSTANCE.isAllowedHost(host)) return
            android.util.Log.w(TAG, "popup reached non-allowlisted origin; bridge trust revoked: $url")
            bridge.revokeTrust()
        }
    }

    /** Close the topmost popup. Returns true if one was open. */
    fun closeTop(): Boolean {
        // Only attached popups are closed.
        val visible = views.lastOrNull { it.parent != null } ?: return false
        // Popups that are still detached (none of their navigations allowed yet) are skipped and
        // stay tracked.
        remove(visible)
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun create(resultMsg: Message): Boolean {
        // Returning false tells WebView that no window was created.
        val transport =
            resultMsg.obj as? WebView.WebViewTransport ?: return false
        // The popup copies the main WebView's user agent; without it the popup is refused.
        val mainWebView = activity.webViewOrNull ?: return false

        val popupWebView = WebView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            activity.applyWebViewBackground(this)
         }
        popupWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            userAgentString = mainWebView.settings.userAgentString
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = false
        }
        // The popup accepts third-party cookies and shares the process-wide cookie store with the
        // main WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(popupWebView, true)

        val popupBridge = WebAppBridge(
            activity = activity,
            hostWebView = popupWebView
        )
        // Each popup gets its own bridge instance under the same name, so revoking trust affects
        // only this popup.
        popupWebView.addJavascriptInterface(popupBridge, "AndroidBridge")

        // Popups get the page overrides but not the ready watcher.
        PageScripts.installAtDocumentStart(popupWebView, withReadyWatcher = false)
        // When the download handler calls this back, the popup is closed.
        activity.downloads.attachTo(popupWebView, PopupCallable(this, 1, popupWebView))

        val popupState = PopupState()

        popupWebView.webViewClient = popupWebViewClient(popupWebView, popupBridge, popupState)
        popupWebView.webChromeClient = popupChromeClient(popupWebView, popupState)

        // The popup is tracked before the transport hands it to WebView, but it is not on screen
        // until attachOnce succeeds.
        views.add(popupWebView)
        transport.webView = popupWebView
        resultMsg.sendToTarget()
        return true
    }

    fun destroyAll() {
        // Iterates over a copy because remove takes entries out of views.
        val toDestroy = views.toList()
        for (w in toDestroy) {
            remove(w, destroy = true)
        }
    }

    /** Pause/resume every popup WebView. */
    fun pauseAll() { for (w in views.toList()) runCatching { w.onPause() } }
    /**
     * Each call is wrapped separately, so one failing popup does not stop the rest.
     */
    fun resumeAll() { for (w in views.toList()) runCatching { w.onResume() } }

    // ---------------------------------------------------------------- clients

    private fun popupChromeClient(popupWebView: WebView, popupState: PopupState): WebChromeClient {
        return object : WebChromeClient() {
            override fun onCloseWindow(w: WebView?) {
                // window.close() from the popup; reloadMainAfterLogin checks the chain itself.
                remove(popupWebView)
                // The popup is removed first; the main view reloads only if this popup armed a
                // chain.
                reloadMainAfterLogin(popupState)
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // chooser from the POPUP webView.
                return activity.fileChooser.open(webView, filePathCallback)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Returning true marks every popup console message as handled, so none reach the
                // default logging.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                activity.webPermissions.handle(request)
            }
        }
    }

    /** Applies [NavigationPolicy] inside a popup and tracks its sign-in chain. */
    private fun popupWebViewClient(
        popupWebView: WebView,
        popupBridge: WebAppBridge,
        popupState: PopupState
    ): WebViewClient =
        object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                val isMainFrame = request.isForMainFrame

                // The chain is armed before the policy runs, so this same navigation is already
                // judged in sign-in context.
                if (isMainFrame && NavigationPolicy.INSTANCE.isLoginChainUrl(url)) {
                    popupState.loginChain = true
                }

                val policy = if (isMainFrame) {
                    NavigationPolicy.INSTANCE.decideMainFrame(
                        url,
                        popupState.loginChain || NavigationPolicy.INSTANCE.isSignInContextUrl(view.url)
                    )
                } else {
                    NavigationPolicy.INSTANCE.decideFrame(url)
                }
                // The result goes back to WebView, where true cancels the load inside the popup.
                val intercepted = apply(policy, activity, url)
                if (intercepted && isMainFrame) {
                    // an intercepted main-frame navigation leaves the popup.
                    removeForExternalLink(popupWebView, popupState, url)
                } else if (!intercepted) {
                    // An allowed navigation is the point at which a detached popup first appears.
                    attachOnce(popupWebView)
                }
                return intercepted
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (NavigationPolicy.INSTANCE.isLoginChainUrl(url)) {
                    popupState.loginChain = true
                }
                // legacy callback: frame policy only.
                val intercepted = apply(NavigationPolicy.INSTANCE.decideFrame(url), activity, url)
                if (intercepted) removeForExternalLink(popupWebView, popupState, url)
                else attachOnce(popupWebView)
                return intercepted
            }

            override fun onPageStarted(
                view: WebView,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                // Runs on every page start, including redirect hops, so trust is revoked as soon
                // as any non-allowlisted http(s) page begins.
                revokeTrustIfForeign(popupBridge, url)
                if (NavigationPolicy.INSTANCE.isLoginChainUrl(url)) {
                    popupState.loginChain = true
                }
                attachOnce(popupWebView)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Each finished page flushes cookies for the main WebView's later loads and
                // re-runs the overrides after load, on top of the document-start copy.
                CookieManager.getInstance().flush()
                view.evaluateJavascript(PageScripts.pageOverrides(activity), null)
                if (url == null) return
                when {
                    // sign-in finished: load the result in the main WebView and close the popup.
                    NavigationPolicy.INSTANCE.isLoginFinishedUrl(url) -> {
                        // The flag is cleared first so a later close or crash of this popup does
                        // not reload the main view a second time.
                        popupState.loginChain = false
                        activity.webViewOrNull?.let { loadSiteUrl(it, url) }
                        remove(popupWebView)
                    }
                }
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // drop the crashed popup, then run the post-login reload if a chain was armed.
                remove(popupWebView)
                reloadMainAfterLogin(popupState)
                // Returning true tells WebView the crash was handled, so only this popup is lost
                // and the app keeps running.
                return true
            }
        }

    private companion object {
        const val TAG = "BrasabexApp"

        /** The destroy that remove posts when destroy is false. */
        @JvmStatic
        fun destroyDeferred(webView: WebView) {
            try {
                webView.destroy()
            } catch (t: Throwable) {
                android.util.Log.e(TAG, "deferred popup destroy failed", t)
            }
        }

        @JvmStatic
        fun removePopupAndReturnUnit(popups: PopupManager, popupWebView: WebView) = popups.remove(popupWebView)
    }
}
