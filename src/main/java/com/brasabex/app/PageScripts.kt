/*
 * Reads JavaScript sources from bundled assets and keeps each one's text in memory after the first
 * read. The focus guard, page overrides and ready watcher each map to one asset path through load.
 * installAtDocumentStart registers the overrides, and optionally the watcher, to run at document
 * start in every frame of a WebView.
 */
package com.brasabex.app

import android.content.Context
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import com.brasabex.app.webview.WebViewUtil
import java.util.Collections
import java.util.HashMap

/**
 * BrasaBex-owned page scripts, loaded from bundled assets and cached per asset name.
 */
internal object PageScripts {

    private const val TAG = "BrasabexApp"

    private const val FOCUS_GUARD = "js/focus_guard.js"

    private const val PAGE_OVERRIDES = "js/page_overrides.js"

    private const val PAGE_READY_WATCHER = "js/page_ready_watcher.js"

    /**
     * Keyed by asset path and only touched inside the synchronized load, so concurrent callers
     * share a single read. Entries are never evicted.
     */
    private val cache = HashMap<String, String>()

    fun focusGuard(context: Context): String = load(context, FOCUS_GUARD)

    fun pageOverrides(context: Context): String = load(context, PAGE_OVERRIDES)

    fun pageReadyWatcher(context: Context): String = load(context, PAGE_READY_WATCHER)

    /**
     * Install the page overrides, and the ready watcher when [withReadyWatcher] is set, as
     * document-start scripts on [webView]. Popups pass false.
     */
    fun installAtDocumentStart(webView: WebView, withReadyWatcher: Boolean = true) {
        // When WebViewUtil.isSupported() is false this returns silently and the caller gets no
        // signal.
        if (!WebViewUtil.isSupported()) return
        val ctx = webView.context
        // Asset and registration failures are logged, not thrown. Both registrations sit in one
        // block, so if the overrides fail the watcher is not attempted.
        runCatching {
            // The "*" rule matches every origin.
            val allowed = Collections.singleton("*")
            WebViewCompat.addDocumentStartJavaScript(webView, pageOverrides(ctx), allowed)
            if (withReadyWatcher) {
                WebViewCompat.addDocumentStartJavaScript(webView, pageReadyWatcher(ctx), allowed)
            }
        }.onFailure { android.util.Log.e(TAG, "addDocumentStartJavaScript failed", it) }
    }

    @Synchronized
    private fun load(context: Context, assetName: String): String =
        cache.getOrPut(assetName) {
            // getOrPut stores a value only after the read succeeds, so a missing asset throws on
            // every call instead of caching an error.
            context.applicationContext.assets.open(assetName)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
}
