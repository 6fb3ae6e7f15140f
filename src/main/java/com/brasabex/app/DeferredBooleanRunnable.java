package com.brasabex.app;

/**
 * Runs a deferred message-plus-flag action for Downloads, ImageActions or WebAppBridge, chosen by
 * mode.
 */
public final class DeferredBooleanRunnable implements Runnable {
    public final Object owner;
    public final String text;
    public final int mode;
    public final boolean flag;

    /**
     * General constructor: the caller chooses mode and must pass an owner of the matching type,
     * Downloads for 0, ImageActions for 1, WebAppBridge otherwise.
     */
    public DeferredBooleanRunnable(int mode, Object owner, String text, boolean flag) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String text = this.text;
        boolean flag = this.flag;
        Object owner = this.owner;
        switch (mode) {
            case 0:
                Downloads.showToast((Downloads) owner, text, flag);
                return;
            case 1:
                ImageActions.showToast((ImageActions) owner, text, flag);
                return;
            default:
                // The flag comes before the text here, the reverse of the two showToast calls
                // above.
                WebAppBridge.onFileDropResultOnUi((WebAppBridge) owner, flag, text);
        }
    }

    /**
     * Shortcut that fixes mode 2. It takes the flag before the text, matching
     * onFileDropResultOnUi.
     */
    public DeferredBooleanRunnable(WebAppBridge webAppBridge, boolean flag, String text) {
        mode = 2;
        owner = webAppBridge;
        this.flag = flag;
        this.text = text;
    }
}
