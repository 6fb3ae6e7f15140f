/*
 * Decides WebView camera and microphone permission requests on the UI thread. handle posts each
 * request to handleRequest, which denies origins outside the site host and grants at once when
 * every mapped Android permission is already held. Otherwise it stores the request in pending and
 * passes the missing permissions with code 1003 to ActivityCompat.requestPermissions. A later onRequestPermissionsResult
 * with that code takes the pending request and grants only the resources whose permission is now
 * held.
 */
package com.brasabex.app

import android.Manifest
import android.util.Log
import android.webkit.PermissionRequest
import androidx.core.app.ActivityCompat
import com.brasabex.app.PermissionsKt.hasPermission

class WebPermissions (private val activity: MainActivity) {
    /**
     * Holds at most one request awaiting code 1003; it is cleared before granting, so a repeated
     * result does nothing.
     */
    private var pending: PermissionRequest? = null

    fun handle(request: PermissionRequest) {
        activity.runOnUiThread(DeferredActionRunnable(this, 4, request))
    }

    fun onRequestPermissionsResult(requestCode: Int) {
        if (requestCode != RequestCodes.MEDIA_FOR_WEB) return
        val request = pending ?: return
        pending = null
        grant(request)
    }

    private fun grant(request: PermissionRequest) {
        // Grant only the resources whose Android permission is already held.
        val granted = request.resources.mapNotNullTo(mutableListOf()) { resource ->
            val permission = androidPermissionFor(resource) ?: return@mapNotNullTo null
            resource.takeIf { hasPermission(activity, permission) }
        }
        try {
            // The WebView request gets an answer either way: if nothing is granted, it is denied
            // rather than left open.
            if (granted.isEmpty()) request.deny() else request.grant(granted.toTypedArray())
        } catch (t: Throwable) {
            Log.e(TAG, "grantWebPermissionRequest failed", t)
        }
    }

    private fun denyQuietly(request: PermissionRequest) {
        try { request.deny() } catch (_: Throwable) {}
    }

    private fun androidPermissionFor(resource: String): String? = when (resource) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
        else -> null
    }

    private companion object {
        const val TAG = "BrasabexApp"
        @JvmStatic
        fun handleRequest(self: WebPermissions, request: PermissionRequest) {
            // A request arriving after the activity is finishing or destroyed is left unanswered
            // here.
            if (self.activity.isFinishing || self.activity.isDestroyed) return
            try {
                // Requests from origins outside the site are denied.
                if (!NavigationPolicy.INSTANCE.isSiteHost(request.origin?.host)) {
                    self.denyQuietly(request)
                    return
                }
                val needed = request.resources.mapNotNullTo(mutableListOf()) { resource ->
                    self.androidPermissionFor(resource)
                }.filterNot { hasPermission(self.activity, it) }.distinct()
                if (needed.isEmpty()) {
                    self.grant(request)
                } else {
                    // Only one request waits for the permission dialog; an older one is denied.
                    self.pending?.let { self.denyQuietly(it) }
                    self.pending = request
                    ActivityCompat.requestPermissions(self.activity, needed.toTypedArray(), RequestCodes.MEDIA_FOR_WEB)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "onPermissionRequest failed", t)
            }
        }
    }
}
