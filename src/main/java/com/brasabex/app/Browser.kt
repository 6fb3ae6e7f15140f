/*
 * Hands a URL to another app: intent: URLs are parsed into their intent, everything else opens
 * with ACTION_VIEW. Nothing to open it with gives a toast.
 */
package com.brasabex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

fun Context.openInBrowser(url: String) {
    try {
        val intent = if (url.startsWith("intent:")) {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        Log.w("BrasabexApp", "no app to open $url", e)
        Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show()
    }
}
