/*
 * Turns a long-press on a WebView image into a share-or-download dialog, then routes the chosen
 * action by the link's scheme. Inline data: links are decoded on a worker thread. For blob: links,
 * sharing runs page JavaScript and downloading is handed to the activity's downloads helper.
 * http(s) links go through fetchImage, which opens a connection on a worker thread and passes it,
 * with a resolved image mime type, to a callback. Downloads are written through DownloadFolder,
 * while shares are written to the cache directory and opened in the system chooser through a
 * FileProvider URI.
 */
package com.brasabex.app

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

// Long-press actions on images in the page: download to the Downloads folder,
// or share via the system sheet.
//
// data: and blob: images are handled in-process or in the page; http(s) images are fetched
// here with the page's cookies and saved/shared with an extension matching the content type.
class ImageActions(private val activity: MainActivity) {
    /**
     * One instance serves every download: open returns a pending entry whose stream receives the
     * bytes and whose legacyFile is later handed to scanLegacy.
     */
    private val folder = DownloadFolder(activity)

    /**
     * Replaces any long-click listener already set on the WebView; returning false for non-image
     * hits leaves the press unconsumed, true consumes it.
     */
    fun attachTo(webView: WebView) {
        webView.setOnLongClickListener { _ ->
            val result = webView.hitTestResult
            // For IMAGE_TYPE hits, extra carries the image's source URL, and it can be null or
            // empty.
            val url = result.extra
            if (result.type != WebView.HitTestResult.IMAGE_TYPE ||
                url.isNullOrEmpty()
            ) {
                false
            } else {
                showDialog(url)
                true
            }
        }
    }

    private fun showDialog(url: String) {
        // A null parent is passed because the dialog supplies the container through setView.
        val view = activity.layoutInflater.inflate(R.layout.dialog_image_actions, null)
        val dialog =
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.image_actions_title)
                .setView(view)
                .create()
        // Each button dismisses the dialog and shows a toast before starting work that finishes
        // asynchronously; the safe call skips a button missing from the layout.
        view.findViewById<View>(R.id.action_share)?.setOnClickListener(ImageActionClickListener(dialog, this, url, 0))
        view.findViewById<View>(R.id.action_download)?.setOnClickListener(ImageActionClickListener(dialog, this, url, 1))
        dialog.show()
    }

    // --- Download ---

    private fun downloadImage(url: String) {
        // Scheme tests use the trimmed string and ignore case, so " DATA:image/png;base64,..."
        // counts as inline; the network branch passes the untrimmed url, which openConnection
        // trims itself.
        val target = url.trim()
        when {
            target.startsWith("data:", true) -> {
                val mime = FileNames.INSTANCE.mimeOfDataUrl(target)
                // An unmapped mime type falls back to DEFAULT_EXTENSION, giving a timestamped
                // ".png" name.
                val ext = FileNames.INSTANCE.extensionForMime(mime) ?: DEFAULT_EXTENSION
                activity.downloads.handleBlobDownload(
                    "gemini_image_${System.currentTimeMillis()}.$ext",
                    target,
                    false,
                )
            }
            target.startsWith("blob:", true) -> {
                val view = activity.webViewOrNull
                if (view == null) {
                    toast("Failed: page not ready", long = true)
                } else {
                    // The synthesized Content-Disposition header supplies only a timestamped base
                    // name, with no extension.
                    activity.downloads.downloadBlobUrl(
                        view,
                        target,
                        "attachment; filename=\"gemini_image_${System.currentTimeMillis()}\"",
                        null,
                        false,
                    )
                }
            }
            else -> activity.downloads.withStoragePermission(ImageCallable(this, url))
        }
    }

    private fun fetchAndSaveImage(url: String) {
        fetchImage("image-download", url, ImageResponseHandler(this, 0))
    }

    // --- Share ---

    private fun shareImage(url: String) {
        val target = url.trim()
        when {
            target.startsWith("data:", true) -> shareDataUrl(target)
            target.startsWith("blob:", true) -> shareBlobImage(target)
            else -> fetchImage("image-share", url, ImageResponseHandler(this, 1))
        }
    }

    // Decodes on a background thread.
    private fun shareDataUrl(dataUrl: String) {
        thread(name = "image-share-data", block = ImageCallable(dataUrl, this))
    }

    /**
     * Returns without waiting: the page script swallows its own errors, so a failed blob read
     * produces no toast.
     */
    private fun shareBlobImage(url: String) {
        val webView = activity.webViewOrNull
        if (webView == null) {
            toast("Failed: page not ready", long = true)
            return
        }
        // The blob is read in the page and delivered through AndroidBridge.shareFile
        // as a data URL.
        webView.evaluateJavascript(blobShareScript(url), null)
    }

    /**
     * The blob URL and name prefix are embedded through JSONObject.quote, so they become escaped
     * JavaScript string literals. deliver sends an empty first argument, and the mime is left
     * empty when the page helper supplies the data.
     */
    private fun blobShareScript(url: String): String =
        """
            (function () {
              function deliver(dataUrl, mime) {
                try {
                  if (dataUrl && window.AndroidBridge && AndroidBridge.shareFile) {
                    AndroidBridge.shareFile(
                      '',
                      String(dataUrl),
                      ${JSONObject.quote("gemini_image_")} + Date.now(),
                      String(mime || '')
                    );
                  }
                } catch (e) {}
              }
              try {
                // The page script reads blobs relayed from sandboxed frames as well (see Downloads).
                if (window.__brasabexReadBlob) {
                  window.__brasabexReadBlob(${JSONObject.quote(url)}, function (d) { deliver(d, ''); });
                  return;
                }
                fetch(${JSONObject.quote(url)})
                  .then(function (r) { return r.blob(); })
                  .then(function (b) {
                    var fr = new FileReader();
                    fr.onloadend = function () { deliver(fr.result, b && b.type); };
                    fr.readAsDataURL(b);
                  })
                  .catch(function () {});
              } catch (e) {}
            })();
        """
            .trimIndent()

    // --- Shared plumbing ---

    // Fetches the image on a background thread and hands the open connection and its image
    // mime type to consume. An HTML response (a login or error page) is rejected with a toast.
    private fun fetchImage(tag: String, url: String, consume: (HttpURLConnection, String) -> Unit) {
        // Cookie and user agent are read on the calling thread before the worker starts, so the
        // WebView is only touched there; the cookie is null when none is stored for the URL.
        val cookie = CookieManager.getInstance().getCookie(url)
        val userAgent =
            activity.webViewOrNull?.settings?.userAgentString?.takeIf { it.isNotEmpty() }
                ?: SiteConfig.USER_AGENT
        thread(name = tag) {
            // Held outside try so finally can disconnect it once consume returns or throws.
            // consume must therefore finish reading the stream before it returns.
            var conn: HttpURLConnection? = null
            try {
                conn = openConnection(url, cookie, userAgent)
                val responseCode = conn.responseCode
                // 200 through 299 pass; a redirect the connection did not follow, such as plain
                // to secure, or 404 stops with "Failed: HTTP 302" or "Failed: HTTP 404".
                if (responseCode !in 200..299) {
                    toast("Failed: HTTP $responseCode", long = true)
                    return@thread
                }
                // Parameters and case are stripped: "Image/JPEG; charset=x" becomes "image/jpeg".
                // A missing header stays null.
                val contentType =
                    conn.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
                if (contentType != null && contentType.startsWith("text/html")) {
                    Log.e(TAG, "Image request got an HTML interstitial: $url")
                    toast("Failed: the server returned a web page", long = true)
                    return@thread
                }
                // A missing or non-image type, such as "application/octet-stream", is passed on as
                // DEFAULT_MIME.
                consume(conn, if (contentType != null && contentType.startsWith("image/")) contentType else DEFAULT_MIME)
            } catch (e: Exception) {
                Log.e(TAG, "image request failed", e)
                toast("Failed: ${e.message}", long = true)
            } finally {
                conn?.disconnect()
            }
        }
    }

    /**
     * require throws IllegalArgumentException for other schemes, which fetchImage reports as e.g.
     * "Failed: unsupported image link (ftp)". No network traffic starts until responseCode is
     * read.
     */
    @Throws(IOException::class)
    private fun openConnection(url: String, cookie: String?, userAgent: String): HttpURLConnection {
        val target = url.trim()
        val scheme = Uri.parse(target).scheme?.lowercase(Locale.ROOT)
        require(scheme == "http" || scheme == "https") {
            "unsupported image link (${scheme ?: "no scheme"})"
        }
        return (URL(target).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            // The Cookie header is set only when CookieManager returned a non-empty value.
            if (!cookie.isNullOrEmpty()) setRequestProperty("Cookie", cookie)
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Referer", "https://gemini.google.com/app")
            setRequestProperty("Accept", "image/*,*/*")
            // Asks the server for an uncompressed body, so the bytes copied are the image as
            // served.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    /**
     * Runs on the UI thread. getUriForFile throws if the file lies outside the provider's
     * configured paths, and the read grant lets the receiving app open the content URI.
     */
    private fun shareFile(file: File, mimeType: String) {
        try {
            val uri =
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            val intent =
                Intent(Intent.ACTION_SEND).apply {
                    type = mimeType
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            val chooser = Intent.createChooser(intent, "Share")
            activity.startActivity(chooser)
        } catch (e: Exception) {
            Log.e(TAG, "shareFile failed", e)
            toast("Share failed: ${e.message}", long = true)
        }
    }

    /**
     * Callable from any thread, because the Toast is always created and shown on the UI thread.
     */
    private fun toast(message: String, long: Boolean = false) {
        activity.runOnUiThread(DeferredBooleanRunnable(1, this, message, long))
    }

    private companion object {
        const val TAG = "BrasabexApp"
        // Unknown mime types fall back to PNG.
        const val DEFAULT_MIME = "image/png"
        const val DEFAULT_EXTENSION = "png"
        /**
         * Both are in milliseconds: 15 seconds to connect, and 60 seconds for each read wait.
         */
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 60_000

        // The image dialog's buttons, through ImageActionClickListener.
        @JvmStatic
        fun onShareClicked(dialog: AlertDialog, images: ImageActions, url: String, view: View) = with(images) {
            dialog.dismiss()
            toast("Loading image to share...")
            shareImage(url)
        }

        @JvmStatic
        fun onDownloadClicked(dialog: AlertDialog, images: ImageActions, url: String, view: View) = with(images) {
            dialog.dismiss()
            toast("Downloading image...")
            downloadImage(url)
        }

        @JvmStatic
        fun runFetchAndSave(images: ImageActions, url: String) = images.fetchAndSaveImage(url)

        /** Writes a fetched image to the Download folder; runs on fetchImage's worker. */
        @JvmStatic
        fun saveImageStream(images: ImageActions, conn: HttpURLConnection, mime: String) = with(images) {
            val ext = FileNames.INSTANCE.extensionForMime(mime) ?: DEFAULT_EXTENSION
            val name = "gemini_image_${System.currentTimeMillis()}.$ext"
            // The input stream is closed even if open or the copy throws. legacyFile is captured
            // before the output closes and returned from the block, and any exception reaches
            // fetchImage's catch, which logs it and shows a toast.
            val file = conn.inputStream.use { input ->
                val pending = folder.open(name, mime)
                val legacyFile = pending.legacyFile
                pending.stream.use { output -> input.copyTo(output) }
                legacyFile
            }
            // This runs after both streams are closed, so the file is complete when it is scanned.
            folder.scanLegacy(file, mime)
            toast("Saved to Download/$name", long = true)
        }

        /** Copies a fetched image to the cache and shares it; runs on fetchImage's worker. */
        @JvmStatic
        fun shareImageStream(images: ImageActions, conn: HttpURLConnection, mime: String) = with(images) {
            val ext = FileNames.INSTANCE.extensionForMime(mime) ?: DEFAULT_EXTENSION
            // The copy lands in cacheDir, which shareFile then exposes through the
            // FileProvider.
            val file = File(activity.cacheDir, "shared_image_${System.currentTimeMillis()}.$ext")
            try {
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                // A partial file is removed, and rethrowing lets fetchImage log the error and
                // show a toast.
                file.delete()
                throw e
            }
            // The file is fully written before this call. shareFile is posted to the UI thread
            // because it starts an activity.
            activity.runOnUiThread { shareFile(file, mime) }
        }

        /** Decodes a data: image and shares it; runs on its own thread. */
        @JvmStatic
        fun shareInlineImage(images: ImageActions, dataUrl: String) = with(images) {
            try {
                // Only base64 payloads are accepted: the header before the first comma must end in
                // ";base64". "data:image/jpeg;base64,..." passes, while
                // "data:image/svg+xml,%3Csvg..." is rejected.
                val comma = dataUrl.indexOf(',')
                if (comma < 0 ||
                    !dataUrl.substring(0, comma).endsWith(";base64", ignoreCase = true)
                ) {
                    throw IllegalArgumentException("unsupported inline image")
                }
                val mime = FileNames.INSTANCE.mimeOfDataUrl(dataUrl)
                // A non-image type such as "application/octet-stream" becomes DEFAULT_MIME, so the
                // share intent always carries an image type.
                val shareMime = if (mime.startsWith("image/")) mime else DEFAULT_MIME
                val ext = FileNames.INSTANCE.extensionForMime(shareMime) ?: DEFAULT_EXTENSION
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // outer catch turns into a toast.
                val bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
                val file = File(activity.cacheDir, "shared_image_${System.currentTimeMillis()}.$ext")
                try {
                    FileOutputStream(file).use { it.write(bytes) }
                } catch (e: Exception) {
                    file.delete()
                    throw e
                }
                activity.runOnUiThread { shareFile(file, shareMime) }
            } catch (e: Exception) {
                // Every failure here, including the rejection above, ends as a log entry and a
                // long toast; toast posts itself to the UI thread, so calling it from this worker
                // is allowed.
                Log.e(TAG, "inline image share failed", e)
                toast("Failed: ${e.message}", long = true)
            }
        }

        @JvmStatic
        fun showToast(images: ImageActions, message: String, long: Boolean) = with(images) {
            Toast.makeText(activity, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }
}
