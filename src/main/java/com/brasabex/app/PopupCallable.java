package com.brasabex.app;

import android.webkit.WebView;

import p2.a;

/**
 * Defers either a download launch or a popup removal, and invoke returns the target method's
 * result.
 */
public final class PopupCallable implements a {
    public final Object owner;
    public final Object payload;
    public final int mode;

    /** @param mode 0 = launchDownload, otherwise removePopupAndReturnUnit */
    public PopupCallable(Object owner, int mode, Object payload) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Object payload = this.payload;
        Object owner = this.owner;
        switch (mode) {
            case 0:
                // In mode 0 the roles are swapped: owner must be the PendingDownload and payload
                // the Downloads instance, in the order launchDownload expects.
                return Downloads.launchDownload((Downloads.PendingDownload) owner, (Downloads) payload);
            default:
                return PopupManager.removePopupAndReturnUnit((PopupManager) owner, (WebView) payload);
        }
    }
}
