/*
 * Takes content shared from other apps and delivers it to the page in the app's WebView. Shared
 * text goes to the clipboard and flags a composer focus. A shared file is copied on a background
 * thread into the shared-files directory, base64-encoded if it is under the size cap, and stored
 * in the volatile pending fields. Once the initial page load has completed, either at once or
 * later through kickPendingSharePipelines, waitForComposerReady polls a readiness script.
 * runFileDropSequence then streams the base64 into a page global in chunks and runs a script that
 * rebuilds the file; the page reports back through handleFileDropResult, and delayed focus and
 * keyboard calls follow.
 */
package com.brasabex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import background.BackgroundTaskRunner
import com.brasabex.app.ClipboardKt.copyShareToClipboard
import com.brasabex.app.ShareHandlerKt.streamUri
import com.brasabex.app.SiteConfigKt.loadSiteUrl
import com.brasabex.app.UiKt.longToast

/**
 * Android share-intent handling.
 *
 * Owns the "share a file/text into the app" pipeline: copying a shared file into
 * the app's shared-files directory, pre-loading its bytes into the page as base64
 * chunks, injecting a drop script, and focusing the composer / showing the
 * keyboard afterwards. Shared text is copied to the clipboard and the composer
 * is focused once the page is ready.
 */
class ShareHandler(private val activity: MainActivity) {

    companion object {
        private const val TAG = "BrasabexApp"

        const val SHARE_ATTACH_WINDOW_MS = 60 * 1000L

        /**
         * Maximum base64 characters per injected chunk (524,288). A 1,048,576-byte file encodes to
         * 1,398,104 characters, so it is sent as three chunks: two full ones and a last one of
         * 349,528.
         */
        private const val FILE_CHUNK_CHARS = 512 * 1024
        /**
         * The size check in handleSharedFile uses strict less-than, so a file of exactly
         * 52,428,800 bytes or more is never encoded and the user only gets the manual-attach
         * toast.
         */
        private const val MAX_INJECT_BYTES = 50L * 1024L * 1024L  // inject files up to 50 MB
        private const val LOG_PREVIEW_CHARS = 80

        // Poll interval while waiting for the composer to become ready.
        private const val COMPOSER_POLL_MS = 700L

        // Steps posted to the UI thread through ShareRunnable, ShareTaskRunnable and
        // DeferredActionRunnable.

        /** The 25-second fallback: warns if the shared file is still pending. */
        @JvmStatic
        fun warnAutoAttachFailed(share: ShareHandler) = with(share) {
            if (pendingShareFileUri != null && !activity.isFinishing) {
                longToast(activity, "Couldn't attach automatically — tap + and choose Files")
            }
        }

        @JvmStatic
        fun reportUnreadableFile(share: ShareHandler) = longToast(share.activity, "Cannot read the shared file")

        @JvmStatic
        fun reportFileFailure(share: ShareHandler, e: Exception) = with(share) {
            longToast(activity, "Failed to process file: ${e.message}")
        }

        @JvmStatic
        fun finishSharedFile(share: ShareHandler, cacheUri: Uri, destFile: File, resolvedMime: String?, fileB64: String?) =
            share.onSharedFileReady(cacheUri, destFile.name, resolvedMime, fileB64)

        @JvmStatic
        fun settleComposerAfterDrop(share: ShareHandler) = share.settleComposerAfterAutoAttach()

        @JvmStatic
        fun requestComposerKeyboard(share: ShareHandler) = share.showKeyboardForComposer()

        // JS expression that finds the composer element.
        private val COMPOSER_LOOKUP_JS = SiteConfig.INSTANCE.composerLookupJs()

        // Ready-poll: yields 'ready|…' once the composer is present and the page has settled.
        private val COMPOSER_READY_JS =
            """
            (function () {
              var box = $COMPOSER_LOOKUP_JS;
              var el = !!box;
              var markers = ${SiteConfig.INSTANCE.readyMarkersJs()};
              function vis(e) {
                try { var r = e && e.getClientRects(); return !!(r && r.length && r[0].height > 0 && r[0].width > 0); }
                catch (x) { return false; }
              }
              var mk = false;
              if (markers.length === 0) {
                mk = vis(box);
              } else {
                for (var i = 0; i < markers.length && !mk; i++) {
                  try { mk = vis(document.querySelector(markers[i])); } catch (x) {}
                }
              }
              var L = window.__brasabexLoad;
              if (!L) return el;
              var now = Date.now();
              var domAge = now - L.lastMut, netAge = now - L.lastStart;
              return (el && (mk || (domAge > 2000 && netAge > 1500)))
                ? 'ready|' + domAge + '|' + netAge : 'wait|' + domAge + '|' + netAge;
            })();
        """.trimIndent()
    }

    // File share state — the raw content shared to this app, plus its injected form.
    @Volatile var pendingShareFileUri: Uri? = null
    /**
     * Set from elapsedRealtime when a file is queued, and reset to 0 by clearPending.
     */
    @Volatile var pendingShareReceivedAt: Long = 0L
    /**
     * Set only when a file is ready before the initial load has completed.
     * kickPendingSharePipelines consumes it once.
     */
    @Volatile var pendingAutoAttach = false
    /**
     * Set by every text share and consumed once by kickPendingSharePipelines.
     */
    @Volatile var pendingAutoFocusText = false
    /**
     * runFileDropSequence nulls this before it injects, so a second trigger for the same file
     * finds nothing and returns.
     */
    @Volatile var pendingFileB64: String? = null
    @Volatile var pendingFileName: String? = null
    @Volatile var pendingFileMime: String? = null
    /**
     * Written right after the chunk scripts are queued, in elapsedRealtime milliseconds.
     */
    @Volatile var lastFileInjectionAt: Long = 0L

    /**
     * Route an Android share intent (ACTION_SEND text/file, or ACTION_PROCESS_TEXT):
     * a shared file goes through the pre-load pipeline that auto-attaches it,
     * shared text is copied to the clipboard and the composer is focused.
     */
    fun handleShareIntent(intent: Intent?) {
        // A null intent or any other action returns before markShareActive, so the page's share
        // window is not extended.
        if (intent == null) return
        if (intent.action !in
            listOf(Intent.ACTION_SEND, Intent.ACTION_PROCESS_TEXT)
        ) return

        Log.i(TAG, "handleShareIntent: action=${intent.action}, type=${intent.type}")

        // This runs before the payload is parsed, so even an intent that carries no usable text or
        // stream extends the page window.
        markShareActive()

        val (sharedText, sharedUri, mimeType) = when (intent.action) {
            Intent.ACTION_SEND -> {
                val type = intent.type
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                // The text path needs both a MIME type starting with "text/" and a non-null
                // EXTRA_TEXT. A text/plain share that carries only a stream falls through to the
                // file branch.
                if (type?.startsWith("text/") == true && text != null) {
                    Triple(text, null, null)
                } else {
                    // File shared — copy to cache, pre-load bytes, and inject via JS DataTransfer.
                    val uri = streamUri(intent)
                    Triple(null, uri, type ?: "*/*")
                }
            }
            // Text selected in another app: handled like a shared text.
            Intent.ACTION_PROCESS_TEXT -> {
                // If the extra is absent, text is null and the final when does nothing.
                val text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
                Triple(text, null, null)
            }
            else -> Triple(null, null, null)
        }

        when {
            // Text wins when both are present. If neither is present, markShareActive is the only
            // effect.
            sharedText != null -> handleSharedText(sharedText)
            sharedUri != null -> handleSharedFile(sharedUri, mimeType)
        }
    }

    /**
     * Poll the page until the composer is ready (or [timeoutMs] elapses), then run [action].
     */
    fun waitForComposerReady(timeoutMs: Int, action: () -> Unit) {
        // The action is dropped silently here. Callers get no callback when there is no WebView or
        // the activity is finishing.
        if (activity.webViewOrNull == null || activity.isFinishing) return
        // With the 25,000 ms timeouts used in this class and the 700 ms interval, this allows
        // about 36 polls.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // lateinit lets the Runnable refer to itself, so each poll can repost the same tick.
        lateinit var tick: Runnable
        tick = Runnable {
            val wv = activity.webViewOrNull
            // If the WebView disappears or the activity starts finishing between polls, the chain
            // ends and the action never runs.
            if (wv != null && !activity.isFinishing) {
                wv.evaluateJavascript(COMPOSER_READY_JS) { result ->
                    // The result arrives JSON-encoded, so strip the surrounding quotes.
                    val state = result?.trim('"')
                    // The action runs on a "ready" result or once the deadline passes, whichever
                    // comes first. A page without __brasabexLoad returns a bare boolean (JSON
                    // "true"), which never starts with "ready", so that case always waits out the
                    // full timeout.
                    if (!(state ?: "").startsWith("ready") && SystemClock.elapsedRealtime() < deadline) {
                        wv.postDelayed(tick, COMPOSER_POLL_MS)
                    } else {
                        action()
                    }
                }
            }
        }
        // The first poll runs synchronously on the calling thread; later polls run through the
        // WebView's postDelayed.
        tick.run()
    }

    /** Text share: copy it to the clipboard and flag the composer for auto-focus. */
    private fun handleSharedText(text: String) {
        // The clipboard copy happens before the WebView check, so the text is copied even when
        // there is no page to focus.
        copyShareToClipboard(activity, text)
        val wv = activity.webViewOrNull ?: return
        if (activity.isFinishing) return  // activity dying/dead: no navigation dispatches
        val already = activity.initialLoadComplete
        // The flag is set whether or not the page has loaded. Only kickPendingSharePipelines
        // clears it.
        pendingAutoFocusText = true
        if (already) {
            // Page already loaded: navigate to a fresh Gemini home now.
            val url = "https://gemini.google.com/app"
            loadSiteUrl(wv, url)
        }
        // Otherwise kickPendingSharePipelines() focuses the composer after the load.
    }

    /**
     * Example: a content URI named "Report.pdf" keeps its sanitized display name, while an unnamed
     * share with hint "image/png" becomes "shared_file_<millis>.png". Returns null if the stream
     * cannot be opened.
     */
    private fun copyToCache(uri: Uri, mimeHint: String?): File? {
        // Name the copy after the shared file, or fall back to a timestamped name
        // with an extension derived from the MIME type.
        val fileName = displayNameOf(uri)?.takeIf { it.isNotEmpty() }?.let { FileNames.INSTANCE.sanitizeShared(it) }
            ?: (MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeHint)
                ?.takeIf { it.isNotEmpty() }?.let { "shared_file_${System.currentTimeMillis()}.$it" }
                ?: "shared_file_${System.currentTimeMillis()}")

        val sharedDir = CacheCleaner.INSTANCE.sharedFilesDir(activity)
        val destFile = File(sharedDir, fileName)
        // FileOutputStream truncates any existing file of the same name, so a repeated share of
        // the same name replaces the earlier copy.
        activity.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(destFile).use { output -> input.copyTo(output) }
        } ?: return null
        return destFile
    }

    /**
     * Only content URIs are queried for the "_display_name" column. Other schemes, an empty
     * cursor, or a missing column fall back to the URI's last path segment, which may itself be
     * null.
     */
    private fun displayNameOf(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex("_display_name")
                    if (idx >= 0) result = cursor.getString(idx)
                }
            }
        }
        return result ?: uri.lastPathSegment
    }

    /**
     * Script that rebuilds the shared file from `__brasabexFileB64` and hands it to the page.
     * Prefers the page's own `input[type=file]`; otherwise synthesizes a
     * dragenter/dragover/drop with a DataTransfer on the composer. Reports back via
     * onFileDropResult.
     */
    private fun fileDropScript(fileName: String, mime: String): String = """
        (function () {
          try {
            window.__brasabexShareActiveUntil = Date.now() + 6000;
            var b64 = window.__brasabexFileB64 || '';
            window.__brasabexFileB64 = null;
            var AB = window.AndroidBridge;
            if (!b64) { if (AB && AB.onFileDropResult) AB.onFileDropResult(false, 'no data'); return; }
            var bin = atob(b64);
            var n = bin.length;
            var bytes = new Uint8Array(n);
            for (var i = 0; i < n; i++) bytes[i] = bin.charCodeAt(i);
            var file = new File([bytes], ${JSONObject.quote(fileName)}, {type: ${JSONObject.quote(mime)}});
            var dt = new DataTransfer();
            dt.items.add(file);
            var el = $COMPOSER_LOOKUP_JS;
            var input = null;
            try {
              var inputs = document.querySelectorAll('input[type=file]');
              if (inputs.length) input = inputs[0];
            } catch (e) {}
            if (input) {
              try { input.files = dt.files; } catch (e) {
                try { Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype, 'files').set.call(input, dt.files); } catch (e2) {}
              }
              try { input.dispatchEvent(new Event('input', {bubbles: true})); } catch (e) {}
              try { input.dispatchEvent(new Event('change', {bubbles: true})); } catch (e) {}
              if (el) { try { el.focus({preventScroll: true}); } catch (e) {} }
              if (AB && AB.onFileDropResult) AB.onFileDropResult(true, 'input ' + n + ' bytes');
              return;
            }
            if (!el) { if (AB && AB.onFileDropResult) AB.onFileDropResult(false, 'no composer'); return; }
            try { el.dispatchEvent(new DragEvent('dragenter', {bubbles: true, cancelable: true, dataTransfer: dt})); } catch (e) {}
            try { el.dispatchEvent(new DragEvent('dragover', {bubbles: true, cancelable: true, dataTransfer: dt})); } catch (e) {}
            try { el.dispatchEvent(new DragEvent('drop', {bubbles: true, cancelable: true, dataTransfer: dt})); } catch (e) {}
            try { document.dispatchEvent(new DragEvent('drop', {bubbles: true, cancelable: true, dataTransfer: dt})); } catch (e) {}
            try { document.dispatchEvent(new DragEvent('dragend', {bubbles: true, cancelable: true})); } catch (e) {}
            try { document.dispatchEvent(new DragEvent('dragleave', {bubbles: true, cancelable: true})); } catch (e) {}
            try { el.focus({preventScroll: true}); } catch (e) {}
            setTimeout(function () {
              try { document.dispatchEvent(new KeyboardEvent('keydown', {key: 'Escape', code: 'Escape', keyCode: 27, which: 27, bubbles: true})); } catch (e) {}
              try { document.dispatchEvent(new KeyboardEvent('keyup', {key: 'Escape', code: 'Escape', keyCode: 27, which: 27, bubbles: true})); } catch (e) {}
              try { el.focus({preventScroll: true}); } catch (e) {}
            }, 350);
            if (AB && AB.onFileDropResult) AB.onFileDropResult(true, 'dropped ' + n + ' bytes');
          } catch (e) {
            try { var AB2 = window.AndroidBridge; if (AB2 && AB2.onFileDropResult) AB2.onFileDropResult(false, String(e)); } catch (e2) {}
          }
        })();
    """.trimIndent()

    /**
     * File share: on a background thread, copy to cache, resolve the MIME type and
     * read the file as base64, then hand it to [onSharedFileReady] on the main thread.
     */
    private fun handleSharedFile(uri: Uri, mimeType: String?) {
        Log.i(TAG, "handleSharedFile: $uri ($mimeType)")
        // Copying and base64-encoding up to 50 MB happen off the main thread. All UI and
        // pending-state updates are posted back with runOnUiThread.
        BackgroundTaskRunner.execute("share-file-copy") {
            try {
                // On a null result the user is told, and no pending state is set.
                val destFile = copyToCache(uri, mimeType) ?: run {
                    activity.runOnUiThread(ShareRunnable(this, 1))
                    return@execute
                }

                // getUriForFile throws IllegalArgumentException if the file's directory is not
                // covered by that provider's paths. The outer catch turns this into a toast.
                val cacheUri = FileProvider.getUriForFile(
                    activity, "${activity.packageName}.fileprovider", destFile
                )
                val resolvedMime = if (mimeType == null || !mimeType.contains('/')) {
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl("file://x/${destFile.name}"))
                } else {
                    mimeType
                }
                // Pre-load the file bytes so the injection is instant once the page is ready.
                val fileB64 = if (destFile.length() < MAX_INJECT_BYTES) {
                    try {
                        Base64.encodeToString(destFile.readBytes(), Base64.NO_WRAP)
                    } catch (e: Exception) {
                        // A read failure leaves fileB64 null, which sends onSharedFileReady down
                        // the manual-attach branch.
                        null
                    }
                } else {
                    null
                }
                activity.runOnUiThread(ShareTaskRunnable(this, cacheUri, destFile, resolvedMime, fileB64))
            } catch (e: Exception) {
                Log.e(TAG, "handleSharedFile failed", e)
                activity.runOnUiThread(DeferredActionRunnable(this, 1, e))
            }
        }
    }

    /** Main thread: queue the copied file for the content pipeline to inject. */
    private fun onSharedFileReady(cacheUri: Uri, fileName: String, resolvedMime: String?, fileB64: String?) {
        pendingShareFileUri = cacheUri
        // This is set even when no base64 is available, so pendingShareFileUri is non-null in both
        // branches.
        pendingShareReceivedAt = SystemClock.elapsedRealtime()

        if (fileB64 != null) {
            pendingFileB64 = fileB64
            pendingFileName = fileName
            // A null resolved type becomes "application/octet-stream" for the File the page
            // builds.
            pendingFileMime = resolvedMime ?: "application/octet-stream"
            longToast(activity, "Please wait — the file will attach automatically")
            // If the page is already loaded, polling starts now. Otherwise the flag defers the
            // drop until kickPendingSharePipelines runs.
            if (activity.initialLoadComplete && activity.webViewOrNull != null) {
                waitForComposerReady(25_000) { runFileDropSequence() }
            } else {
                pendingAutoAttach = true  // injected from kickPendingSharePipelines() after the load
            }
            // Fallback: if the file is still pending after the timeout, warn.
            activity.webViewOrNull?.postDelayed(ShareRunnable(this, 0), 25_000)
        } else {
            // Files over the cap or unreadable files end here with only a hint toast; no drop is
            // attempted.
            longToast(activity, "Tap + then Files to attach: $fileName")
        }
    }

    /**
     * Resets every pending field except lastFileInjectionAt.
     */
    fun clearPending() {
        pendingShareFileUri = null
        pendingShareReceivedAt = 0L
        pendingAutoAttach = false
        pendingAutoFocusText = false
        pendingFileB64 = null
        pendingFileName = null
        pendingFileMime = null
    }

    /** Called back from the page (via JavaScriptInterface) with the drop result. */
    fun handleFileDropResult(ok: Boolean, detail: String?) {
        // Android calls JavascriptInterface methods on a background thread, not the main thread.
        Log.i(TAG, "drop result: ${if (ok) "ok" else "failed"} $detail")
        // Only the URI is cleared, which is enough to silence both the failure toast below and the
        // 25-second fallback.
        if (ok) {
            // Success: the file was injected and the page now owns it.
            pendingShareFileUri = null
        } else if (pendingShareFileUri != null) {
            // A failure after the URI has already been cleared shows no toast.
            longToast(activity, "Couldn't attach automatically — tap + and choose Files")
        }
    }

    /** Main thread: run the pending file drop and/or composer focus once the composer is ready. */
    fun kickPendingSharePipelines() {
        // Each flag is cleared before polling starts, so repeated kicks do not stack extra polls
        // for the same share.
        if (pendingAutoAttach) {
            pendingAutoAttach = false
            // If the base64 has already been consumed, the file flag is dropped without any wait.
            if (pendingFileB64 != null) {
                waitForComposerReady(25_000) { runFileDropSequence() }
            }
        }
        // File and text pipelines are independent. If both are pending, each gets its own poll.
        if (pendingAutoFocusText) {
            pendingAutoFocusText = false
            waitForComposerReady(25_000) { settleComposerAfterAutoAttach() }
        }
    }

    /**
     * Extend the share-active window on the page (`window.__brasabexShareActiveUntil`).
     */
    fun markShareActive() {
        // The page stores its own clock plus 6000 ms, so the window is measured in the page's
        // time, not the device's elapsedRealtime.
        val wv = activity.webViewOrNull ?: return
        if (activity.isFinishing) return  // activity dying/dead: no navigation dispatches
        wv.evaluateJavascript(
            "try{window.__brasabexShareActiveUntil=Date.now()+6000;}catch(e){}",
            null
        )
    }

    /** Inject the pre-loaded base64 in chunks, then run the drop script into the page. */
    fun runFileDropSequence() {
        val wv = activity.webViewOrNull ?: return
        val b64 = pendingFileB64
        val name = pendingFileName
        if (activity.isFinishing || b64 == null || name == null) return
        // Clearing first means that if two ready callbacks both reach here, only the first one
        // injects.
        pendingFileB64 = null
        // Resetting the global first keeps leftovers from an earlier, unconsumed transfer from
        // being prefixed onto this file.
        wv.evaluateJavascript("window.__brasabexFileB64='';", null)
        var i = 0
        // Example: 1,398,104 characters give chunks ending at 524,288, 1,048,576 and 1,398,104, so
        // three append scripts are queued before the drop script.
        while (i < b64.length) {
            val end = minOf(i + FILE_CHUNK_CHARS, b64.length)
            val chunk = b64.substring(i, end)
            // NO_WRAP base64 uses only letters, digits, '+', '/' and '=', so a chunk can sit
            // inside a single-quoted JS literal without escaping.
            wv.evaluateJavascript(
                "(function(){window.__brasabexFileB64=(window.__brasabexFileB64||'')+'$chunk';})();", null
            )
            i = end
        }
        lastFileInjectionAt = SystemClock.elapsedRealtime()
        // The drop script quotes name and MIME with JSONObject.quote, then reads and nulls the
        // assembled global.
        wv.evaluateJavascript(fileDropScript(name, pendingFileMime ?: "application/octet-stream"), null)
        // Afterwards, re-focus the composer and re-show the keyboard a few times to catch late layout.
        intArrayOf(500, 1500, 2500).forEach { delay ->
            wv.postDelayed(ShareRunnable(this, 2), delay.toLong())
        }
        // The keyboard is also requested at 800 and 2000 ms, interleaved with the settles at 500,
        // 1500 and 2500 ms, each of which requests it again.
        intArrayOf(800, 2000).forEach { delay ->
            wv.postDelayed(ShareRunnable(this, 3), delay.toLong())
        }
    }

    /**
     * Focuses the composer inside the page and extends the share window. It then asks the native
     * side for the soft keyboard, because DOM focus alone does not open it.
     */
    fun settleComposerAfterAutoAttach() {
        val wv = activity.webViewOrNull ?: return
        if (activity.isFinishing) return
        wv.evaluateJavascript(
            """
            (function () {
              try {
                window.__brasabexShareActiveUntil = Date.now() + 6000;
                var el = $COMPOSER_LOOKUP_JS;
                var AB = window.AndroidBridge;
                if (!el) { try { if (AB && AB.debugLog) AB.debugLog('composer NOT FOUND'); } catch (e) {} return; }
                try { if (AB && AB.debugLog) AB.debugLog('composer focus: ' + (el.id || el.getAttribute('data-testid') || el.tagName)); } catch (e) {}
                try { el.focus({preventScroll: true}); } catch (e) { try { el.focus(); } catch (e2) {} }
                try { el.dispatchEvent(new Event('focus', {bubbles: true})); } catch (e) {}
                try { el.dispatchEvent(new Event('focusin', {bubbles: true})); } catch (e) {}
              } catch (e) {}
            })();
        """.trimIndent(), null
        )
        // This call runs right after the script is queued, without waiting for its result.
        showKeyboardForComposer()
    }

    fun showKeyboardForComposer() {
        // Focus + IME show on the WebView itself (it holds the DOM focus) so the
        // soft keyboard opens. Any failure is only logged.
        try {
            val wv = activity.webViewOrNull ?: return
            if (activity.isFinishing) {
                return
            }
            wv.requestFocus()
            // The cast is nullable, so a missing service skips showSoftInput instead of throwing.
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(wv, InputMethodManager.SHOW_IMPLICIT)
        } catch (t: Throwable) {
            Log.e(TAG, "showKeyboardForComposer failed", t)
        }
    }
}
