/*
 * Routes each WebView download request by URL scheme: http(s) links are fetched with
 * HttpURLConnection in a background task, data: URLs are decoded directly, and blob:
 * URLs are re-read inside the page by injected JavaScript that hands back a data: URL. Both paths
 * end in DownloadFolder.open, whose stream receives the bytes before scanLegacy is called with the
 * target's legacy file. Blob fetches are tracked in one pendingBlob slot, cleared by whichever
 * comes first of the bridge result, the bridge failure or a 30-second timer, so each request
 * finishes at most once. Saves go through withStoragePermission, which may defer them until
 * onRequestPermissionsResult. Two timestamps drop a repeated payload and a blob: event that
 * arrives just after a data: save.
 */
package com.brasabex.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import background.BackgroundTaskRunner
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Save-to-disk handling for the WebView.
 *
 * A bare [android.webkit.WebView] has no downloader, so [attachTo] installs an
 * [android.webkit.DownloadListener], and blob:/data: URLs are read back through
 * a JS bridge. Files land in the Download folder via [DownloadFolder].
 *
 * [withStoragePermission] only asks for WRITE_EXTERNAL_STORAGE below API 29.
 */
class Downloads(private val activity: MainActivity) {

    /**
     * Every write goes through this one DownloadFolder. A target is opened per file, and
     * scanLegacy is called only after that target's stream is closed.
     */
    private val folder = DownloadFolder(activity)
    val blobTransfers = BlobTransfers()

    /**
     * This is the single blob fetch awaiting a bridge reply. Starting another replaces it, and the
     * first of result, failure or timeout clears it, so later callbacks find null or a different
     * object.
     */
    private var pendingBlob: PendingBlob? = null

    // Length (not content) is the fingerprint: this only suppresses a save
    // the page fired twice for the same payload, which always matches in size.
    private val saveLock = Object()
    /**
     * Starting one window in the past lets the very first save through: at elapsedRealtime 0, 0 -
     * (-4000) = 4000, which is not below 4000.
     */
    private var lastSaveAt = -DEDUP_WINDOW_MS
    private var lastSaveLength = -1
    /**
     * Set whenever handleBlobDownload accepts a payload that is not the result of a blob: fetch
     * of its own, so one fetched blob does not suppress the next. Marked Volatile so a write on
     * one thread is seen by the listener's read on another; the initial minus 8000 ms keeps the
     * first blob: event from being suppressed.
     */
    @Volatile private var lastBridgeSaveAt = -FALLBACK_SUPPRESS_MS

    /**
     * Attaches a [DownloadListener] to [webView]. Regular http(s) downloads and
     * blob:/data: downloads are all handled here. A blob: URL only exists inside
     * the page that created it, so for those this re-runs the fetch from inside
     * the page context and streams the bytes back through a JS bridge.
     */
    fun attachTo(webView: WebView, onHandled: (() -> Unit)? = null) {
        webView.setDownloadListener(
            DownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                if (url.isNullOrEmpty()) return@DownloadListener
                // Only the first 100 characters are logged, since a data: URL carries the whole
                // file inside the URL.
                Log.i(TAG, "Download requested: ${url.take(LOG_URL_CHARS)} (mime: $mimeType)")
                when {
                    url.startsWith("data:") -> {
                        val filename = FileNames.INSTANCE.fromDownload(url, contentDisposition, mimeType)
                        // The data: URL is itself the payload, so nothing is fetched; this path
                        // also sets lastBridgeSaveAt.
                        handleBlobDownload(filename, url)
                        onHandled?.invoke()
                    }
                    url.startsWith("blob:") -> {
                        val now = SystemClock.elapsedRealtime()
                        // A data: save within the last 8 s is taken as the same download already
                        // delivered. A save at 10000 ms suppresses a blob: event at 17999 ms but
                        // not one at 18000 ms.
                        val bridgeRecent = now - lastBridgeSaveAt < FALLBACK_SUPPRESS_MS
                        if (!bridgeRecent) {
                            // onHandled is passed along here rather than called, so it fires only
                            // when the blob fetch ends in a result, a failure or the timeout.
                            downloadBlobUrl(webView, url, contentDisposition, mimeType,
                                onHandled = onHandled)
                        } else {
                            Log.i(TAG, "blob fallback suppressed")
                            onHandled?.invoke()
                        }
                    }
                    else -> {
                        // Every other scheme goes to the HTTP path. A non-http(s) one is rejected
                        // later in openConnection and reported as a failed download.
                        startDownload(PendingDownload(url, userAgent, contentDisposition, mimeType))
                        onHandled?.invoke()
                    }
                }
            }
        )
    }

    /** Re-fetches a blob: URL from inside the page and streams it back via the JS bridge. */
    internal fun downloadBlobUrl(
        webView: WebView, blobUrl: String, contentDisposition: String?, mimeType: String?,
        announce: Boolean = true, onHandled: (() -> Unit)? = null
    ) {
        if (announce) toast("Downloading...")
        // Without a Content-Disposition a millisecond timestamp becomes the name;
        // handleBlobDownload later adds an extension matching the payload's MIME.
        val filename = if (contentDisposition.isNullOrEmpty()) {
            "download_${System.currentTimeMillis()}"
        } else {
            FileNames.INSTANCE.fromDownload(blobUrl, contentDisposition, mimeType)
        }
        val pending = PendingBlob(filename, announce, onHandled)
        pendingBlob = pending

        // The script uses window.__brasabexReadBlob when the page defines it, otherwise it fetches
        // the URL and reads the blob with FileReader into a data: URL. Only a non-empty result
        // reaches AndroidBridge.onBlobResult; every other path, including thrown errors, calls
        // onBlobFailed, guarded so a missing bridge throws nothing.
        val js = blobFetchScript(blobUrl)
        webView.evaluateJavascript(js, null)

        // The timer holds its own PendingBlob and acts only if that same object is still pending
        // after 30 s. A result, failure or newer request makes the identity check fail, and
        // nothing happens.
        webView.postDelayed(DeferredActionRunnable(this, 0, pending), BLOB_TIMEOUT_MS)
    }

    /**
     * This is the save waiting on the storage prompt. Only one is kept, so a second request before
     * the answer replaces the first.
     */
    private var pendingSave: (() -> Unit)? = null

    /**
     * Result of the old-device storage prompt. If the permission was denied,
     * warn the user rather than silently dropping their file.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // 1004 is the request code withStoragePermission passes to requestPermissions; results for
        // any other code are ignored.
        if (requestCode != RequestCodes.STORAGE_FOR_DOWNLOAD) return
        val action = pendingSave ?: return
        // Cleared before running, so a repeated result cannot run the same save twice.
        pendingSave = null
        // An empty grantResults array, as from a dismissed prompt, gives null here and counts as
        // denied.
        if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) action()
        else toast("Download cancelled — storage permission was denied", long = true)
    }

    /**
     * On Android 10+ nothing is requested and [action] runs straight away.
     *
     * Older releases need WRITE_EXTERNAL_STORAGE to write the public folder, so
     * it is requested unless already granted, and [action] runs once it is.
     */
    fun withStoragePermission(action: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            action()
        } else {
            pendingSave = action
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestCodes.STORAGE_FOR_DOWNLOAD
            )
        }
    }

    /** Shows a toast on the UI thread. */
    private fun toast(message: String, long: Boolean = false) {
        activity.runOnUiThread(DeferredBooleanRunnable(0, this, message, long))
    }

    /** In-page JS bridge: re-fetch a blob: URL and stream its bytes to Kotlin. */
    private fun blobFetchScript(url: String) = """
            (function () {
              function fail() {
                try { window.AndroidBridge && AndroidBridge.onBlobFailed && AndroidBridge.onBlobFailed(); } catch (e) {}
              }
              function deliver(dataUrl) {
                try {
                  if (dataUrl && window.AndroidBridge && AndroidBridge.onBlobResult) { AndroidBridge.onBlobResult(String(dataUrl)); }
                  else { fail(); }
                } catch (e) { fail(); }
              }
              try {
                if (window.__brasabexReadBlob) {
                  window.__brasabexReadBlob(${JSONObject.quote(url)}, deliver);
                  return;
                }
                fetch(${JSONObject.quote(url)})
                  .then(function (r) { return r.blob(); })
                  .then(function (b) {
                    var fr = new FileReader();
                    fr.onloadend = function () { deliver(fr.result); };
                    fr.onerror = fail;
                    fr.readAsDataURL(b);
                  })
                  .catch(fail);
              } catch (e) { fail(); }
            })();
        """.trimIndent()

    /**
     * Holds everything the listener reported for one http(s) download, carried into the background
     * task.
     */
    class PendingDownload(
        val url: String,
        val userAgent: String?,
        val contentDisposition: String?,
        val mimeType: String?
    )

    /**
     * Holds what a blob: fetch needs once it is in flight; announceStart decides whether
     * handleBlobDownload shows its Downloading toast.
     */
    class PendingBlob(
        val filename: String,
        val announceStart: Boolean,
        val onFinished: (() -> Unit)?
    )

    /** Downloads the file on a background thread, then saves it once its real name is known. */
    private fun startDownload(download: PendingDownload) {
        withStoragePermission(PopupCallable(download, 0, this))
    }

    /** Runs the HTTP download and saves the body; called on a background thread. */
    private fun downloadBlocking(download: PendingDownload, cookies: String?, filename: String) {
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection(download, cookies)
            val code = connection.responseCode
            // Redirects are followed by the connection, except across protocols, so a 3xx that
            // arrives here has no file in its body. Anything outside 200..299, such as 302 or
            // 404, ends with a toast and no file.
            if (code !in 200..299) {
                return toast("Download failed: HTTP $code", long = true)
            }
            // Prefer the server's declared type, then the one we were handed, then a generic fallback.
            val mime = connection.contentType?.takeIf { it.contains('/') }
                ?.substringBefore(';')?.trim()
                ?: download.mimeType
                ?: "application/octet-stream"
            // The server's Content-Disposition name, if any, replaces the one guessed from the URL.
            val finalName = FileNames.INSTANCE.fromDisposition(connection.getHeaderField("Content-Disposition"))
                ?.takeIf { it.isNotBlank() }?.let(FileNames.INSTANCE::sanitize) ?: filename

            // An HTML page under a non-HTML name means the server sent a page
            // instead of the file, so it is not saved.
            val saysHtml = mime.startsWith("text/html", ignoreCase = true)
            // For example, a Content-Type of text/html; charset=utf-8 reduces to text/html, so a
            // body named report.pdf is refused while page.htm would be saved.
            val namedHtml = finalName.endsWith(".html", ignoreCase = true) ||
                finalName.endsWith(".htm", ignoreCase = true)
            if (saysHtml && !namedHtml) {
                Log.e(TAG, "Download got HTML interstitial for $finalName")
                toast("Download failed: the server returned a web page (link may have expired)", long = true)
                return
            }
            // Make the extension match the MIME type.
            val nameWithExt = withMimeExtension(finalName, mime)
            val bytesWritten: Long
            // The outer use closes the input and the inner one the output. The legacy file is read
            // from the target first and returned, so scanLegacy runs only after both streams are
            // closed.
            val legacy = connection.inputStream.use { input ->
                val target = folder.open(nameWithExt, knownMime(mime))
                val legacyFile = target.legacyFile
                bytesWritten = target.stream.use { output -> input.copyTo(output) }
                legacyFile
            }
            Log.i(TAG, "Downloaded $bytesWritten bytes ($nameWithExt)")

            // mime is the full type here, even when knownMime gave folder.open null.
            folder.scanLegacy(legacy, mime)

            toast("Saved to Download/$nameWithExt", long = true)
        } catch (e: Exception) {
            // Any exception lands here, including the require failure in openConnection, whose
            // message gives the toast "Download failed: unsupported link".
            Log.e(TAG, "Download failed", e)
            toast("Download failed: ${e.message}", long = true)
        } finally {
            // Runs on every exit, the early returns included.
            connection?.disconnect()
        }
    }

    private companion object {
        private const val TAG = "BrasabexApp"
        /**
         * Connect and read timeouts are in milliseconds. The read timeout bounds each wait for
         * data, not the whole transfer.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 60_000
        /**
         * This is how long after a data: save a blob: download event is treated as already
         * handled.
         */
        private const val FALLBACK_SUPPRESS_MS = 8000L
        private const val DEDUP_WINDOW_MS = 4000L
        /**
         * This is the longest trailing part, dot included, that withMimeExtension replaces: .jpeg
         * (5) is replaced, .backup (7) is kept.
         */
        private const val MAX_EXTENSION_WITH_DOT = 5
        private const val BLOB_TIMEOUT_MS = 30_000L
        private const val LOG_URL_CHARS = 100

        /** The 30-second blob timer: acts only if [pending] is still the one awaited. */
        @JvmStatic
        fun checkBlobTimeout(downloads: Downloads, pending: PendingBlob) = with(downloads) {
            if (pendingBlob === pending) {
                pendingBlob = null
                toast("Download did not complete. Hold down on the image to open the share & download menu.", long = true)
                pending.onFinished?.invoke()
            }
        }

        @JvmStatic
        fun showToast(downloads: Downloads, message: String, long: Boolean) = with(downloads) {
            Toast.makeText(activity, message,
                if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }

        /** Runs once storage may be written: names the file, then fetches it in the background. */
        @JvmStatic
        fun launchDownload(download: PendingDownload, downloads: Downloads) = with(downloads) {
            // Name it up front so the "Downloading..." toast is accurate; the
            // server's Content-Disposition (if present) can still refine it below.
            val filename = FileNames.INSTANCE.fromDownload(
                download.url, download.contentDisposition, download.mimeType
            )
            toast("Downloading: $filename")
            // Cookies are read before the background task and sent with the request, so a download
            // behind a logged-in session keeps that session.
            val cookies = CookieManager.getInstance().getCookie(download.url)
            BackgroundTaskRunner.execute("download", DownloadCallable(this, download, cookies, filename))
        }

        @JvmStatic
        fun startBlockingDownload(downloads: Downloads, download: PendingDownload, cookies: String?, filename: String) =
            downloads.downloadBlocking(download, cookies, filename)

        @JvmStatic
        fun saveBase64Blob(downloads: Downloads, filename: String, mimeType: String, data: String) =
            downloads.saveBase64(data, filename, mimeType)

        /** Decodes and writes a base64 payload; runs on a background task. */
        @JvmStatic
        fun writeBase64File(downloads: Downloads, filename: String, mimeType: String, data: String) = with(downloads) {
            try {
                val bytes = Base64.decode(data, Base64.DEFAULT)
                val target = folder.open(filename, knownMime(mimeType))
                val legacy = target.legacyFile
                target.stream.use { it.write(bytes) }
                folder.scanLegacy(legacy, mimeType)
                toast("Saved to Download/$filename", long = true)
            } catch (e: Exception) {
                Log.e(TAG, "saving blob failed", e)
                toast("Download failed: ${e.message}", long = true)
            }
        }
    }

    /** Opens a GET connection for an http(s) download; other schemes are rejected. */
    private fun openConnection(download: PendingDownload, cookies: String?): HttpURLConnection {
        // The scheme is compared lowercased, so HTTPS passes. ftp:, file: or a missing scheme fail
        // the require with an IllegalArgumentException.
        val scheme = Uri.parse(download.url).scheme?.lowercase()
        require(scheme == "http" || scheme == "https") { "unsupported link" }
        // A null or empty user agent from the listener falls back to a fixed mobile browser
        // string.
        val agent = download.userAgent?.takeIf { it.isNotEmpty() }
            ?: SiteConfig.USER_AGENT
        return (URL(download.url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("User-Agent", agent)
            // No Cookie header is sent when CookieManager returned none.
            if (!cookies.isNullOrEmpty()) setRequestProperty("Cookie", cookies)
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Referer", "https://gemini.google.com/app")
            // Ask for the body uncompressed, so what is read is what was stored.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    /**
     * [mime] only when it is a specific type with a known extension; null for
     * an opaque binary type or one without a known extension.
     */
    private fun knownMime(mime: String): String? =
        if (mime == "application/octet-stream" || FileNames.INSTANCE.extensionForMime(mime) == null) null
        else mime

    /**
     * Decoding and writing run inside the task. Malformed base64 makes Base64.decode throw before
     * any file is opened, and the catch shows a failure toast.
     */
    private fun saveBase64(data: String, filename: String, mimeType: String) {
        BackgroundTaskRunner.execute("blob-save", DownloadCallable(filename, this, mimeType, data))
    }

    /** True for a save of the same length within the dedup window; otherwise records this save. */
    private fun isRecentDuplicate(length: Int): Boolean {
        // Check and record happen under one lock, so two concurrent saves of equal length cannot
        // both pass.
        synchronized(saveLock) {
            val now = SystemClock.elapsedRealtime()
            // With a 5000-character payload saved at 1000 ms, the same length at 4999 ms is
            // skipped but one at 5000 ms is saved. A skipped call does not move the timestamp, so
            // the window counts from the last accepted save.
            if (now - lastSaveAt < DEDUP_WINDOW_MS && length == lastSaveLength) {
                return true
            }
            lastSaveAt = now
            lastSaveLength = length
            return false
        }
    }

    /** Called from the page bridge when a blob: fetch finished successfully. */
    fun handleBlobResult(dataUrl: String) {
        val pending = pendingBlob ?: return
        // Cleared before saving, so the pending timer and a late onBlobFailed find nothing and
        // stay silent.
        pendingBlob = null
        handleBlobDownload(pending.filename, dataUrl, pending.announceStart, fromBlobFetch = true)
        pending.onFinished?.invoke()
    }

    /** Called from the page bridge when a blob: fetch failed. */
    fun handleBlobFailed() {
        // A failure with nothing pending, such as one arriving after the timeout fired, is
        // ignored.
        val pending = pendingBlob ?: return
        pendingBlob = null
        toast("Can't download directly. Hold down on the image to open the share & download menu.", long = true)
        pending.onFinished?.invoke()
    }

    /**
     * Saves a file that arrived as a data: URL.
     * If [filename] is null or empty, a timestamped name is used; the extension is picked to match the MIME.
     */
    fun handleBlobDownload(filename: String?, dataUrl: String?, announceStart: Boolean = true, fromBlobFetch: Boolean = false) {
        // Anything that is not a data: URL, or has no comma between header and payload, is dropped
        // before the dedup record or bridge timestamp is touched.
        if (dataUrl == null || !dataUrl.startsWith("data:")) return
        val comma = dataUrl.indexOf(',')
        if (comma < 0) return
        // The duplicate test uses the whole URL's length, header included.
        if (isRecentDuplicate(dataUrl.length)) {
            Log.i(TAG, "blob duplicate skipped: $filename")
            return
        }
        Log.i(TAG, "blob download reached: $filename")
        // Recorded before the permission prompt or save completes, so a blob: event arriving right
        // after already falls inside the 8 s suppression.
        if (!fromBlobFetch) lastBridgeSaveAt = SystemClock.elapsedRealtime()
        val mimeHint = FileNames.INSTANCE.mimeOfDataUrl(dataUrl)
        val baseName = if (filename.isNullOrEmpty()) "download_${System.currentTimeMillis()}" else filename
        val resolvedName = withMimeExtension(FileNames.INSTANCE.sanitize(baseName), mimeHint)
        if (announceStart) toast("Downloading $resolvedName...")
        // Everything after the first comma is the payload: base64 when the header says ";base64",
        // else percent-encoded text, which is encoded to base64 here for the save.
        val payload = dataUrl.substring(comma + 1)
        val base64 = if (dataUrl.substring(0, comma).endsWith(";base64", ignoreCase = true)) payload
            else Base64.encodeToString(Uri.decode(payload).toByteArray(), Base64.NO_WRAP)
        withStoragePermission(DownloadCallable(this, resolvedName, mimeHint, base64))
    }

    /**
     * If FileNames maps the type to png: photo.jpg becomes photo.png, and photo.PNG stays as it
     * is. notes.version becomes notes.version.png because .version is longer than five characters,
     * and .hidden becomes .hidden.png since a leading dot is not taken as an extension.
     */
    private fun withMimeExtension(name: String, mime: String): String {
        val known = knownMime(mime)
        val ext = known?.let(FileNames.INSTANCE::extensionForMime) ?: return name
        if (name.endsWith(".$ext", ignoreCase = true)) return name
        val base = name.lastIndexOf('.').let { dot ->
            if (dot > 0 && name.length - dot <= MAX_EXTENSION_WITH_DOT) name.substring(0, dot) else name
        }
        return "$base.$ext"
    }
}
