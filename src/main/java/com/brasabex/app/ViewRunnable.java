package com.brasabex.app;

import android.webkit.WebView;

/**
 * Posts the destruction of a WebView to run later, with mode choosing which owner's destroy
 * routine handles it.
 */
public final class ViewRunnable implements Runnable {
    public final WebView view;
    public final int mode;

    /** @param mode 0 = MainActivity.destroyWebView, 1 = destroyOffscreenView, otherwise destroyDeferred */
    public ViewRunnable(WebView webView, int mode) {
        view = webView;
      this.mode = mode;
    }

    @Override
    public final void run() {
      // Any mode other than 0 or 1 uses PopupManager.destroyDeferred.
      switch (mode) {
        case 0 -> MainActivity.destroyWebView(view);
        case 1 -> PagePrint.destroyOffscreenView(view);
        default -> PopupManager.destroyDeferred(view);
      }
    }
}
