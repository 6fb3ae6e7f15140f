package com.brasabex.app;

/**
 * Forwards two Strings to one of three WebAppBridge UI handlers, chosen by mode. The strings are
 * passed in the order given to the constructor.
 */
public final class BridgeTwoStringRunnable implements Runnable {
    public final String first;
    public final String second;
    public final int mode;
    public final WebAppBridge bridge;

    public BridgeTwoStringRunnable(WebAppBridge webAppBridge, String first, String second, int mode) {
        this.mode = mode;
        bridge = webAppBridge;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        WebAppBridge bridge = this.bridge;
        String second = this.second;
        String first = this.first;
        // first and second keep their constructor order in every case, so swapping them at
        // construction swaps them in the handler too.
        switch (mode) {
            case 0:
                WebAppBridge.onBlobDownloadOnUi(bridge, first, second);
                break;
            case 1:
                WebAppBridge.onBlobChunkDownloadOnUi(bridge, first, second);
                break;
            default:
                WebAppBridge.shareTextOnUi(bridge, first, second);
                break;
        }
    }
}
