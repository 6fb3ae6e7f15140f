package com.brasabex.app;

/**
 * Runs a WebAppBridge UI step that takes no arguments, picked by mode.
 */
public final class BridgeActionRunnable implements Runnable {
    public final int mode;
    public final WebAppBridge bridge;

    public BridgeActionRunnable(WebAppBridge webAppBridge, int mode) {
        this.mode = mode;
        bridge = webAppBridge;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        WebAppBridge bridge = this.bridge;
        switch (mode) {
            case 0:
                WebAppBridge.onBlobFailedOnUi(bridge);
                return;
            case 1:
                WebAppBridge.onPrintRequestedOnUi(bridge);
                return;
            // Mode 2 and any other unlisted value end up here, so an out-of-range mode marks the
            // page ready instead of failing.
            default:
                WebAppBridge.pageReadyOnUi(bridge);
        }
    }
}
