package com.brasabex.app;

import android.webkit.WebView;

/**
 * Posts the destruction of a WebView to run later, with mode choosing which owner's destroy
 * routine handles it.
 */
public final class ViewRunnable implements Runnable {
    public final WebView view;
    public final int mode;

    /** @param mode 0 = MainActivity.destroyWebView */
    public ViewRunnable(WebView webView, int mode) {
        view = webView;
      this.mode = mode;
    }

    @Override
    public final void run() {
      switch (mode) {
        case 0 -> MainActivity.destroyWebView(view);
      }
    }
}
