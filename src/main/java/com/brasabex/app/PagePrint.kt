/*
 * Prints through the Android print service, either the live WebView as it is or a generated HTML
 * string rendered in a hidden WebView. Both entry points first pass acceptJob, which drops
 * requests that come within two seconds of the last accepted one. For HTML, printHtml builds the
 * hidden view and stores it in offscreen. It then hands the view to startJob when the page
 * finishes loading or when the 12 s timeout fires, whichever comes first. startJob checks that the
 * view is still the current one and wraps its print adapter so that finishing the job releases the
 * view. releaseOffscreen clears the field at once and destroys the view on a later main-loop turn.
 */
package com.brasabex.app

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * Print pipeline.
 *
 * - [print]: prints the live page through the system print dialog.
 *
 * - [printHtml]: prints a generated HTML document from an off-screen WebView. JavaScript, file
 *   and content access are off and every navigation out of the document is blocked. The HTML is
 *   delivered by `loadDataWithBaseURL`.
 */
internal class PagePrint(private val activity: MainActivity) {

    /**
     * Holds the one hidden view that is currently loading or printing. startJob and onFinish
     * compare against it by identity, so a view replaced by a newer printHtml call is neither
     * printed nor released a second time.
     */
    private var offscreen: WebView? = null

    /**
     * Starts 2000 ms in the past so the first request always passes: elapsedRealtime is never
     * negative, so now minus −2000 is at least 2000, which is not below DEDUP_WINDOW_MS.
     */
    private var lastPrintAt = -2000L

    /**
     * Runs the load timeout and the deferred destroy on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Print a generated HTML document via an off-screen WebView. The print job starts when the
     * page has loaded, or when the load timeout runs out, whichever comes first.
     */
    fun printHtml(html: String, source: WebView) {
        if (!acceptJob()) return
        try {
            val rawTitle = source.title?.trim().orEmpty()
            val title = FileNames.INSTANCE.sanitize(rawTitle.ifEmpty { activity.getString(R.string.app_name) })
            // The source page's URL is reused as the base only when it is https; anything else,
            // including null, falls back to the fixed https URL. Relative references in the HTML
            // resolve against this base.
            val baseUrl = source.url?.takeIf { it.startsWith("https://") } ?: "https://gemini.google.com/"

            Log.i(TAG, "print html requested: $title (${html.length} chars)")

            // Releasing the previous view first means its pending start runnable later finds
            // offscreen no longer equal to it and prints nothing.
            releaseOffscreen()
            val view = WebView(activity).also { offscreen = it }
            view.settings.apply {
                javaScriptEnabled = false
                allowFileAccess = false
                allowContentAccess = false
            }

            // Starts the job at most once.
            val started = Ref.BooleanRef()
            // Both onPageFinished and the timeout run this. The started flag turns the second
            // arrival into a no-op: if the page finishes at 3 s the job starts then, and at 12 s
            // the timeout finds started already set.
            val start = ActionRunnable(started, this, view, title)

            view.webViewClient = object : WebViewClient() {
                // Returning true cancels every navigation the document tries, so the view keeps
                // showing only the loaded HTML.
                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest) = true

                override fun onPageFinished(v: WebView, url: String?) {
                    start.run()
                }
            }
            // Posted before the load starts, so a page that never reports finished still prints
            // after the timeout. The runnable is never removed; it simply finds started set.
            mainHandler.postDelayed(start, OFFSCREEN_LOAD_TIMEOUT_MS)
            view.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
        } catch (e: Exception) {
            Log.e(TAG, "print html failed", e)
            toast("Can't open the print dialog: ${e.message}")
            releaseOffscreen()
        }
    }

    private fun acceptJob(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // A rejected call leaves lastPrintAt unchanged, so the window counts from the last
        // accepted job. Example: accepted at 10000 ms, a call at 11500 is dropped (1500 < 2000),
        // and a call at 12000 is accepted.
        if (now - lastPrintAt < DEDUP_WINDOW_MS) return false
        lastPrintAt = now
        return true
    }

    /** Drops the off-screen view and destroys it on a later main-loop turn. */
    private fun releaseOffscreen() {
        // The field is cleared before the destroy runs, so startJob and onFinish already treat the
        // view as gone. The destroy is posted because this can be reached from inside the view's
        // own onPageFinished through startJob.
        val view = offscreen ?: return
        offscreen = null
        mainHandler.post(ViewRunnable(view, 1))
    }

    /** Hands the off-screen view to the print service, if it is still the current one. */
    private fun startJob(view: WebView, jobName: String) {
        try {
            if (offscreen !== view) return
            val pm = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            if (pm == null) {
                toast("This device has no print service")
                // With no print service nothing will ever call onFinish, so the view is released
                // here.
                releaseOffscreen()
                return
            }
            val delegate = view.createPrintDocumentAdapter(jobName)
            // The wrapper passes each callback straight to the WebView's adapter and only adds
            // cleanup in onFinish.
            pm.print(
                jobName,
                object : PrintDocumentAdapter() {
                    override fun onStart() {
                        delegate.onStart()
                    }

                    override fun onLayout(
                        oldAttributes: PrintAttributes?,
                        newAttributes: PrintAttributes?,
                        cancellationSignal: CancellationSignal?,
                        callback: PrintDocumentAdapter.LayoutResultCallback?,
                        extras: Bundle?
                    ) {
                        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)
                    }

                    override fun onWrite(
                        pages: Array<out PageRange>?,
                        destination: ParcelFileDescriptor?,
                        cancellationSignal: CancellationSignal?,
                        callback: PrintDocumentAdapter.WriteResultCallback?
                    ) {
                        delegate.onWrite(pages, destination, cancellationSignal, callback)
                    }

                    override fun onFinish() {
                        delegate.onFinish()
                        // The view is released only while it is still current. A newer printHtml
                        // may already have replaced it, and calling releaseOffscreen then would
                        // destroy that newer view.
                        if (offscreen === view) releaseOffscreen()
                    }
                },
                PrintAttributes.Builder().build(),
            )
        } catch (e: Exception) {
            Log.e(TAG, "print job failed", e)
            toast("Can't open the print dialog: ${e.message}")
            releaseOffscreen()
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val TAG = "BrasabexApp"

        /** Print requests closer together than this are dropped. */
        private const val DEDUP_WINDOW_MS = 2_000L

        /**
         * Upper bound on waiting for onPageFinished before printing whatever has rendered.
         */
        private const val OFFSCREEN_LOAD_TIMEOUT_MS = 12_000L

        const val HTML_TRANSFER_NAME = "__brasabex_print__.html"

        /** The start runnable shared by onPageFinished and the timeout. */
        @JvmStatic
        fun startJobOnce(started: Ref.BooleanRef, page: PagePrint, view: WebView, title: String) {
            if (!started.element) {
                started.element = true
                page.startJob(view, title)
            }
        }

        /** The destroy that releaseOffscreen posts. */
        @JvmStatic
        fun destroyOffscreenView(view: WebView) {
            try {
                view.destroy()
            } catch (e: Throwable) {
                Log.e(TAG, "off-screen print view destroy failed", e)
            }
        }
    }

    /** Prints the live page through the system print dialog. */
    fun print(webView: WebView) {
        // Shares the dedup window with printHtml but never touches offscreen; the given WebView's
        // own adapter goes straight to the print service.
        if (!acceptJob()) return
        try {
            val pm = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            if (pm == null) {
                toast("This device has no print service")
                return
            }
            val rawTitle = webView.title?.trim().orEmpty()
            val title = FileNames.INSTANCE.sanitize(rawTitle.ifEmpty { activity.getString(R.string.app_name) })
            Log.i(TAG, "print requested: $title")
            pm.print(title, webView.createPrintDocumentAdapter(title), PrintAttributes.Builder().build())
        } catch (e: Exception) {
            Log.e(TAG, "print failed", e)
            toast("Can't open the print dialog: ${e.message}")
        }
    }
}
