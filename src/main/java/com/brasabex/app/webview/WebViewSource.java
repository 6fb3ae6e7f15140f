/*
 * An unchangeable description of one downloadable WebView: its implementation, display name,
 * source text, the click action that starts its download, and whether it is supported.
 * WebViewDownloaderAdapter reads the getters to fill one row.
 */
package com.brasabex.app.webview;

import kotlin.jvm.internal.Intrinsics;
import android.view.View;

public final class WebViewSource {
    private final WebViewImplementation id;
    private final String name;
    private final View.OnClickListener onDownload;
    private final String source;
    /**
     * When false, the adapter disables the download button and changes its label, but it still
     * sets the download listener.
     */
    private final boolean supported;

    public WebViewSource(WebViewImplementation id, String name, String source, View.OnClickListener onDownload, boolean supported) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(onDownload, "onDownload");
        this.id = id;
        this.name = name;
        this.source = source;
        this.onDownload = onDownload;
        this.supported = supported;
    }

    public final WebViewImplementation getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final View.OnClickListener getOnDownload() {
        return this.onDownload;
    }

    public final String getSource() {
        return this.source;
    }

    public final boolean getSupported() {
        return this.supported;
    }
}
