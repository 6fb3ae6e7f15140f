/*
 * Receives calls from page JavaScript and forwards them to the activity's clipboard, share,
 * download, file-drop, print and loading-overlay helpers. Each forwarding method moves to the UI
 * thread with runOnUiThread and calls hostAllowed only there, so the WebView's URL is read on the
 * thread that owns it. hostAllowed combines the one-way trustRevoked flag with a scheme and host
 * test of the attached WebView's current URL. Blob payloads may arrive in chunks, which the
 * activity's blobTransfers collects, each only once hostAllowed has passed on the UI thread, until
 * the last one completes the base64 data.
 */
package com.brasabex.app

import android.net.Uri
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import com.brasabex.app.ClipboardKt.copyText

/**
 * JavaScript interface exposed to pages under [NAME]. Each call that acts on the app is
 * re-checked against the attached WebView's current URL on the UI thread.
 */
class WebAppBridge(
    private val activity: MainActivity,
    /**
     * The WebView this bridge instance is attached to; [hostAllowed] checks its current URL.
     */
    private val hostWebView: WebView,
) {

    /**
     * Whether the attached WebView's current page may use the bridge: http(s) pages on a host
     * NavigationPolicy allows, or blank/about/blob pages in a WebView other than the main one.
     * Any failure counts as not allowed.
     */
    private fun hostAllowed(): Boolean = try {
        val url = hostWebView.url
        val allowed = if (trustRevoked) {
            debugLog("bridge blocked: trust revoked")
            false
        } else {
            // An allowed http(s) host passes in any WebView, while blank, about: or blob: pages
            // pass only outside the main WebView. A null webViewOrNull also counts as a different
            // WebView.
            val alwaysAllowed = isAllowedPageUrl(url) ||
                (hostWebView !== activity.webViewOrNull && isBlankShellUrl(url))
            if (!alwaysAllowed) debugLog("bridge blocked: $url")
            alwaysAllowed
        }
        allowed
    } catch (error: Throwable) {
        false
    }

    /** Once set, [hostAllowed] refuses every bridge call. */
    @Volatile
    private var trustRevoked = false

    /**
     * Nothing in this class clears the flag, so once revoked this bridge instance stays refused.
     * The field is volatile so a check on the UI thread sees a write made on a JavaScript binder
     * thread.
     */
    fun revokeTrust() {
        trustRevoked = true
        debugLog("bridge trust revoked for ${hostWebView.url}")
    }

    // ---- Copy ----

    @JavascriptInterface
    fun copyToClipboard(text: String?) {
        if (text == null) return
        activity.runOnUiThread(BridgeStringRunnable(this, text, 2))
    }

    // ---- Share ----

    @JavascriptInterface
    fun shareText(title: String?, text: String?) {
        debugLog("shareText invoked")
        activity.runOnUiThread(BridgeTwoStringRunnable(this, title, text, 2))
    }

    @JavascriptInterface
    fun shareFile(text: String?, dataUrl: String?, fileName: String?, mimeType: String?) {
        debugLog("shareFile invoked: $fileName")
        activity.runOnUiThread(ShareTaskRunnable(this, text, dataUrl, fileName, mimeType))
    }

    // ---- Downloads ----

    @JavascriptInterface
    fun onBlobResult(data: String?) {
        if (data == null) return
        activity.runOnUiThread(BridgeStringRunnable(this, data, 0))
    }

    @JavascriptInterface
    fun onBlobChunk(name: String?, mime: String?, index: Int, total: Int, chunk: String?) {
        // The host is checked on the UI thread before the chunk touches the shared transfers.
        val allowed = FutureTask(Callable { hostAllowed() })
        activity.runOnUiThread(allowed)
        if (!allowed.get()) return
        // Returns the whole base64 payload once the last chunk has arrived.
        val full = activity.downloads.blobTransfers.append(name, index, total, chunk) ?: return
        val fileName = name ?: ""
        // A transfer under this reserved file name is a print job: the payload is decoded as UTF-8
        // HTML and printed with the attached WebView instead of being saved.
        if (fileName == "__brasabex_print__.html") {
            val html = try {
                String(Base64.decode(full, Base64.DEFAULT), Charsets.UTF_8)
            } catch (error: IllegalArgumentException) {
                return
            }
            activity.runOnUiThread(BridgeStringRunnable(this, html, 1))
        } else {
            // The MIME type from the page goes through safeMime before being spliced into the
            // data: URL. For example, "Text/Plain " becomes text/plain, while "a;b" becomes
            // application/octet-stream.
            val downloadUrl = "data:${safeMime(mime)};base64,$full"
            activity.runOnUiThread(BridgeTwoStringRunnable(this, fileName, downloadUrl, 1))
        }
    }

    @JavascriptInterface
    fun onBlobFailed() {
        activity.runOnUiThread(BridgeActionRunnable(this, 0))
    }

    @JavascriptInterface
    fun onBlobDownload(name: String?, url: String?) {
        if (name == null || url == null) return
        activity.runOnUiThread(BridgeTwoStringRunnable(this, name, url, 0))
    }

    // ---- File drop ----

    @JavascriptInterface
    fun onFileDropResult(success: Boolean, path: String?) {
        activity.runOnUiThread(DeferredBooleanRunnable(this, success, path))
    }

    // ---- Print ----

    @JavascriptInterface
    fun onPrintRequested() {
        activity.runOnUiThread(BridgeActionRunnable(this, 1))
    }

    // ---- Loading overlay ----

    @JavascriptInterface
    fun pageReady() {
        activity.runOnUiThread(BridgeActionRunnable(this, 2))
    }

    // ---- Internals ----

    /** Debug logging hook, also callable from the page; it does nothing. */
    @JavascriptInterface
    fun debugLog(message: String?) {}

    companion object {
        const val NAME = "AndroidBridge"
        private const val TAG = "BrasabexApp"
        private const val MAX_MIME_LENGTH = 64
        private val MIME_SHAPE = Regex("[\\w.+-]+/[\\w.+-]+")

        // The UI-thread halves of the bridge calls above, posted through BridgeActionRunnable,
        // BridgeStringRunnable, BridgeTwoStringRunnable, ShareTaskRunnable and
        // DeferredBooleanRunnable. Each checks hostAllowed on the UI thread.

        @JvmStatic
        fun copyToClipboardOnUi(bridge: WebAppBridge, text: String) = with(bridge) {
            if (hostAllowed()) copyText(activity, text)
        }

        @JvmStatic
        fun shareTextOnUi(bridge: WebAppBridge, title: String?, text: String?) = with(bridge) {
            // The call names ShareOutKt so it reaches the share-out helper and not the bridge
            // method, which has the same name.
            if (hostAllowed()) ShareOutKt.shareText(activity, title, text)
        }

        @JvmStatic
        fun shareFileOnUi(bridge: WebAppBridge, text: String?, dataUrl: String?, fileName: String?, mimeType: String?) = with(bridge) {
            if (hostAllowed()) ShareOutKt.shareFile(activity, text, dataUrl, fileName, mimeType)
        }

        @JvmStatic
        fun onBlobResultOnUi(bridge: WebAppBridge, data: String) = with(bridge) {
            if (hostAllowed()) activity.downloads.handleBlobResult(data)
        }

        @JvmStatic
        fun onBlobChunkPrintOnUi(bridge: WebAppBridge, html: String) = with(bridge) {
            if (hostAllowed()) activity.pagePrint.printHtml(html, hostWebView)
        }

        @JvmStatic
        fun onBlobChunkDownloadOnUi(bridge: WebAppBridge, fileName: String, downloadUrl: String) = with(bridge) {
            if (hostAllowed()) activity.downloads.handleBlobDownload(fileName, downloadUrl)
        }

        @JvmStatic
        fun onBlobFailedOnUi(bridge: WebAppBridge) = with(bridge) {
            if (hostAllowed()) activity.downloads.handleBlobFailed()
        }

        @JvmStatic
        fun onBlobDownloadOnUi(bridge: WebAppBridge, name: String, url: String) = with(bridge) {
            if (hostAllowed()) activity.downloads.handleBlobDownload(name, url)
        }

        @JvmStatic
        fun onFileDropResultOnUi(bridge: WebAppBridge, success: Boolean, path: String?) = with(bridge) {
            if (hostAllowed()) activity.share.handleFileDropResult(success, path)
        }

        @JvmStatic
        fun onPrintRequestedOnUi(bridge: WebAppBridge) = with(bridge) {
            if (hostAllowed()) activity.pagePrint.print(hostWebView)
        }

        @JvmStatic
        fun pageReadyOnUi(bridge: WebAppBridge) = with(bridge) {
            if (hostAllowed()) activity.loadingScreen.onDomReady()
        }

        /**
         * A null or empty URL counts as blank. Otherwise a URL with no scheme (for example "foo"),
         * or an about: or blob: URL, counts, and a parse failure gives false.
         */
        private fun isBlankShellUrl(url: String?): Boolean {
            if (url.isNullOrEmpty()) return true
            return runCatching {
                val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
                scheme == null || scheme == "about" || scheme == "blob"
            }.getOrElse { false }
        }

        /**
         * Normalizes a page-supplied MIME type to a well-formed `type/subtype` token of at
         * most [MAX_MIME_LENGTH] characters, falling back to `application/octet-stream`.
         */
        private fun safeMime(raw: String?): String {
            val clean = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
            // Length is checked after trimming, so a well-formed 65-character type still falls
            // back. MIME_SHAPE needs exactly one slash with word characters, dots, plus or minus
            // on both sides, so parameters such as "; charset=" fail.
            return if (clean.length <= MAX_MIME_LENGTH && clean.matches(MIME_SHAPE)) {
                clean
            } else {
                "application/octet-stream"
            }
        }

        /** True for http(s) URLs whose host NavigationPolicy allows. */
        private fun isAllowedPageUrl(raw: String?): Boolean {
            if (raw == null) return false
            val uri = Uri.parse(raw)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            return (scheme == "https" || scheme == "http") &&
                NavigationPolicy.INSTANCE.isAllowedHost(uri.host)
        }
    }
}
