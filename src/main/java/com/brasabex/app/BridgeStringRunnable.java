package com.brasabex.app;

/**
 * Forwards one String from the bridge to one of three UI-thread handlers, chosen by mode.
 */
public final class BridgeStringRunnable implements Runnable {
    public final WebAppBridge bridge;
    public final String value;
    public final int mode;

    public BridgeStringRunnable(WebAppBridge webAppBridge, String value, int mode) {
        this.mode = mode;
        bridge = webAppBridge;
        this.value = value;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String value = this.value;
        WebAppBridge bridge = this.bridge;
        // Mode 0 delivers a blob result and mode 1 prints a blob chunk. Mode 2, and any other
        // value, copies the value to the clipboard.
        switch (mode) {
            case 0:
                WebAppBridge.onBlobResultOnUi(bridge, value);
                break;
            case 1:
                WebAppBridge.onBlobChunkPrintOnUi(bridge, value);
                break;
            default:
                WebAppBridge.copyToClipboardOnUi(bridge, value);
                break;
        }
    }
}
