package com.brasabex.app;

import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Defers either a download launch or a popup removal, and invoke returns Unit once the target
 * method has run.
 */
public final class PopupCallable implements Function0<Unit> {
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
    public final Unit invoke() {
        int mode = this.mode;
        Object payload = this.payload;
        Object owner = this.owner;
        switch (mode) {
            case 0:
                // In mode 0 the roles are swapped: owner must be the PendingDownload and payload
                // the Downloads instance, in the order launchDownload expects.
                Downloads.launchDownload((Downloads.PendingDownload) owner, (Downloads) payload);
                break;
            default:
                PopupManager.removePopupAndReturnUnit((PopupManager) owner, (WebView) payload);
        }
        return Unit.INSTANCE;
    }
}
