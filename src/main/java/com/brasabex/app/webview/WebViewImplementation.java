/*
 * Lists the three WebView builds the app knows: GOOGLE, THORIUM and MULCH.
 */
package com.brasabex.app.webview;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WebViewImplementation {
    GOOGLE,
    THORIUM,
    MULCH;

    private static final EnumEntries<WebViewImplementation> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<WebViewImplementation> getEntries() {
        return $ENTRIES;
    }
}
