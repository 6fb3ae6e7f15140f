/*
 * WebView capability checks.
 */
package com.brasabex.app.webview;

import androidx.webkit.WebViewFeature;

public final class WebViewUtil {
    private WebViewUtil() {}

    /** Whether the installed WebView can run scripts at document start; false when it can't be asked. */
    public static boolean isSupported() {
        try {
            return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        } catch (Throwable t) {
            return false;
        }
    }
}
