/*
 * Reads the stream extra from an intent; any extra that is not a Uri, or no extra at all, gives
 * null.
 */
package com.brasabex.app;

import android.content.Intent;
import android.net.Uri;

/** Extracts EXTRA_STREAM from an incoming intent, or null when it is missing or not a `Uri`. */
public final class ShareHandlerKt {
    public static Uri streamUri(Intent intent) {
        Object stream = intent.getParcelableExtra("android.intent.extra.STREAM");
        return stream instanceof Uri ? (Uri) stream : null;
    }
}
