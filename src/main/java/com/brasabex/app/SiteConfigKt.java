/*
 * Loads a URL into a WebView with SiteConfig's extra request headers attached.
 */
package com.brasabex.app;

import android.webkit.WebView;

public final class SiteConfigKt {
    public static final void loadSiteUrl(WebView v, String url) {
        v.loadUrl(url, SiteConfig.INSTANCE.getEXTRA_HEADERS());
    }
}
