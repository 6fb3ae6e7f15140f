package com.brasabex.app;

import android.app.Activity;
import android.webkit.PermissionRequest;

/**
 * Posts one of five deferred actions to run later. The single constructor takes mode as a raw int,
 * so the caller must pair each mode with the right owner and payload types.
 */
public final class DeferredActionRunnable implements Runnable {
    public final Object owner;
    public final int mode;
    public final Object payload;

    public DeferredActionRunnable(Object owner, int mode, Object payload) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Mode 0 needs Downloads and PendingBlob, 1 needs ShareHandler and Exception, 2 needs
        // Activity and Exception, 3 needs WebClients and LoadingScreen. Any other value falls to
        // the default and needs WebPermissions and PermissionRequest.
        int mode = this.mode;
        Object payload = this.payload;
        Object owner = this.owner;
        switch (mode) {
            case 0:
                Downloads.checkBlobTimeout((Downloads) owner, (Downloads.PendingBlob) payload);
                break;
            case 1:
                ShareHandler.reportFileFailure((ShareHandler) owner, (Exception) payload);
                break;
            case 2:
                ShareOutKt.reportShareFailure((Activity) owner, (Exception) payload);
                break;
            case 3:
                WebClients.onPageStartedOnUi((WebClients) owner, (LoadingScreen) payload);
                break;
            default:
                WebPermissions.handleRequest((WebPermissions) owner, (PermissionRequest) payload);
                break;
        }
    }
}
