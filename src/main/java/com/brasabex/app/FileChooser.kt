/*
 * Bridges a WebView file-input request to Android pickers. open keeps the page's callback, then
 * either answers at once with a file shared into the app or starts a chooser, first asking for
 * camera permission if it is missing. The chooser result returns through onActivityResult under
 * code 1001, and the permission answer through onRequestPermissionsResult under 1002. Every path
 * ends in finish, which hands URIs to the single held callback and drops it. Camera capture URI
 * and file are held between launch and result.
 */
package com.brasabex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import java.io.File
import com.brasabex.app.PermissionsKt.hasPermission

/**
 * <input type="file"> picker: delegates to ACTION_GET_CONTENT + camera capture-intent.
 * 共有ファイルの事前渡しも扱う。
 */
class FileChooser(private val activity: MainActivity) {

    private companion object {
        const val TAG = "BrasabexApp"
        /** 共有ファイル注入直後のサイトからの再呼び出しを無視する時間 */
        const val RETRIGGER_IGNORE_MS = 4000L
        val SETTLE_DELAYS_MS = longArrayOf(200, 500, 900, 1400)
    }

    /**
     * At most one request is pending; open notifies any previous one with null before replacing
     * it.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    private var pendingCameraUri: Uri? = null
    private var pendingCameraFile: java.io.File? = null
    /**
     * Lets a 1002 permission answer launch the chooser only when open asked for it, and only once.
     */
    private var waitingForCameraPermission = false

    /** cache 上の capture ファイルに FileProvider URI を発行 */
    private fun createCameraIntent(): Intent? {
        return try {
            // The timestamp keeps each capture distinct; the file is not created here, the camera
            // app writes it through EXTRA_OUTPUT.
            val imagePath = java.io.File(activity.cacheDir, "camera_capture_${System.currentTimeMillis()}.jpg")
            val photoUri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", imagePath
            )
            pendingCameraUri = photoUri
            pendingCameraFile = imagePath
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Camera setup failed", e)
            // A failed setup yields null, so launch offers the gallery alone.
            forgetCameraFile(deleteFile = false)
            null
        }
    }

    /** callback 通知 + クリア */
    private fun finish(uris: Array<Uri>?) {
        callback?.onReceiveValue(uris)
        callback = null
    }

    /** deleteFile 時は cache に残った撮影ファイルも削除 */
    private fun forgetCameraFile(deleteFile: Boolean) {
        if (deleteFile) pendingCameraFile?.takeIf { it.exists() }?.delete()
        pendingCameraUri = null
        pendingCameraFile = null
    }

    /** 共有済みファイルがあれば、それを選択結果として返す。 */
    private fun handOverSharedFile(): Boolean {
        val share = activity.share
        // 受け取りから 60 秒を過ぎた共有ファイルは失効
        if (share.pendingShareFileUri != null &&
            SystemClock.elapsedRealtime() - share.pendingShareReceivedAt > 60_000L
        ) {
            Log.i(TAG, "pending shared file expired (attach window closed)")
            share.clearPending()
        }
        val pending = share.pendingShareFileUri ?: return false
        // A call within 4000 ms of the last injection gets null and keeps the pending URI;
        // injection at 10,000 and call at 12,500 gives 2,500, so it is ignored.
        if (SystemClock.elapsedRealtime() - share.lastFileInjectionAt < RETRIGGER_IGNORE_MS) {
            Log.i(TAG, "ignoring site re-trigger after injection")
            finish(null)
            return true
        }
        Log.i(TAG, "onShowFileChooser: returning pending shared file $pending")
        finish(arrayOf(pending))
        // Cleared after handover so the next open shows the normal picker.
        share.pendingShareFileUri = null
        return true
    }

    private fun launch(camera: Boolean) {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val cameraIntent = if (camera) createCameraIntent() else null
        val chooser = Intent.createChooser(
            galleryIntent,
            "Select file"
        )
        if (cameraIntent != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        }
        try {
            activity.startActivityForResult(chooser, RequestCodes.FILE_CHOOSER)
        } catch (e: Exception) {
            Log.e(TAG, "File chooser failed", e)
            finish(null)
        }
    }

    /** @return このリクエストを処理したか */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != RequestCodes.FILE_CHOOSER) return false
        // The result is still claimed when no callback waits, for example after release.
        if (callback == null) return true

        val results = when {
            resultCode != Activity.RESULT_OK -> {
                // Cancel or failure deletes the unused capture file.
                forgetCameraFile(deleteFile = true)
                null
            }
            data?.clipData != null -> {
                val clip = data.clipData!!
                // Multi-select arrives as clipData; items without a URI are dropped.
                Array(clip.itemCount) { clip.getItemAt(it).uri }.filterNotNull().toTypedArray()
            }
            data?.data != null -> arrayOf(data.data!!)
            // With no data URI, a capture counts only if its cache file exists with nonzero
            // length; an empty file gives null.
            pendingCameraUri?.takeIf { pendingCameraFile?.length()?.let { l -> l > 0 } == true } != null -> {
                val uri = pendingCameraUri
                Log.i(TAG, "Camera capture result: $uri")
                arrayOf(uri!!)
            }
            else -> null
        }
        // 成功時は撮影ファイルを残し、参照だけ破棄
        if (resultCode == Activity.RESULT_OK) forgetCameraFile(deleteFile = false)
        finish(results)
        return true
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != RequestCodes.CAMERA_FOR_CHOOSER) return
        if (!waitingForCameraPermission) return
        waitingForCameraPermission = false
        // An empty grant array counts as denied; the chooser still opens, just without the camera
        // option.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (callback != null) launch(camera = granted)
    }

    fun open(source: WebView, newCallback: ValueCallback<Array<Uri>>): Boolean {
        // 既存コールバックがあれば null で通知してから置き換える
        callback?.onReceiveValue(null)
        callback = newCallback

        // Only the activity's own WebView can receive a shared file; other WebViews always get the
        // picker.
        if (source == activity.webViewOrNull && handOverSharedFile()) return true

        // 通常選択: camera permission を確認してから camera capture を選択肢に含める
        if (!hasPermission(activity, Manifest.permission.CAMERA)) {
            waitingForCameraPermission = true
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA), RequestCodes.CAMERA_FOR_CHOOSER
            )
        } else {
            launch(camera = true)
        }
        // Always true, because the request is now owned here and will be answered.
        return true
    }

    fun release() {
        // Drops the callback without notifying it, so later results are swallowed by
        // onActivityResult.
        callback = null
    }
}
