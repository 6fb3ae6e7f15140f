package com.brasabex.app;

/**
 * Posts one of four ShareHandler follow-up steps, with mode choosing which.
 */
public final class ShareRunnable implements Runnable {
    public final int mode;
    public final ShareHandler share;

    public ShareRunnable(ShareHandler shareHandler, int mode) {
        this.mode = mode;
        share = shareHandler;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 report share problems, and mode 2 settles the composer after a drop. Any
        // value from 3 up requests the composer keyboard.
        switch (mode) {
            case 0:
                ShareHandler.warnAutoAttachFailed(share);
                return;
            case 1:
                ShareHandler.reportUnreadableFile(share);
                return;
            case 2:
                ShareHandler.settleComposerAfterDrop(share);
                return;
            default:
                ShareHandler.requestComposerKeyboard(share);
        }
    }
}
