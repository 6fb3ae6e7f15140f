/*
 * Packs one of two deferred actions into a Runnable. The first constructor sets kind 0 and stores
 * a PagePrint and WebView for PagePrint.startJobOnce. The second sets kind 1 and stores a Uri and
 * MIME string for startShareIntent. run casts the untyped fields back by kind.
 */
package com.brasabex.app

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import kotlin.jvm.internal.Ref

class ActionRunnable : Runnable {
    val kind: Int
    val context: Any?
    val label: String
    val data: Any?
    val extra: Any?

    internal constructor(started: Ref.BooleanRef, page: PagePrint, webView: WebView, jobLabel: String) {
        this.kind = 0
        this.context = started
        label = jobLabel
        data = page
        extra = webView
    }

    constructor(context: Activity, mime: String, file: Uri, text: String?) {
        this.kind = 1
        this.context = context
        label = mime
        data = file
        extra = text
    }

    override fun run() {
        when (kind) {
            0 -> PagePrint.startJobOnce(context as Ref.BooleanRef, data as PagePrint, extra as WebView, label)
            else -> ShareOutKt.startShareIntent(context as Activity, label, data as Uri, extra as String?)
        }
    }
}
