/*
 * Lists the three WebView builds the app knows: GOOGLE, THORIUM and MULCH.
 */
package com.brasabex.app.webview;

import l2.a;

public enum WebViewImplementation {
    GOOGLE,
    THORIUM,
    MULCH;

    private static final a $ENTRIES = j2.b_2.H(values());

    public static a getEntries() {
        return $ENTRIES;
    }
}
