/*
 * Runs one of two file-share completions, later and typically on another thread's queue. The
 * constructor chosen fixes mode, and run casts the shared fields back to the types that mode's
 * constructor stored.
 */
package com.brasabex.app;

import android.net.Uri;

import java.io.File;

public final class ShareTaskRunnable implements Runnable {
    public final Object target;
    /**
     * Holds a Uri in mode 0 and a String in mode 1; the field is typed Comparable because both
     * types implement it.
     */
    public final Comparable uri;
    /**
     * A File in mode 0 and a String in mode 1.
     */
    public final Object file;
    public final String text;
    /** 0 = ShareHandler file share, 1 = WebAppBridge file share */
    public final int mode;
    /**
     * The file's base64 in mode 0, or null when it is not injected; a String in mode 1.
     */
    public final String extra;

    public ShareTaskRunnable(ShareHandler shareHandler, Uri uri, File file, String text, String extra) {
        mode = 0;
        target = shareHandler;
        this.uri = uri;
        this.file = file;
        this.text = text;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Object file = this.file;
        int mode = this.mode;
        String extra = this.extra;
        String text = this.text;
        Comparable uri = this.uri;
        Object target = this.target;
        switch (mode) {
            case 0:
                ShareHandler.finishSharedFile((ShareHandler) target, (Uri) uri, (File) file, text, extra);
                return;
            default:
                // Argument order here is text, extra, uri, file, which differs from the field
                // order; the casts fail if mode 1 was built with non-String values.
                WebAppBridge.shareFileOnUi((WebAppBridge) target, text, extra, (String) uri, (String) file);
        }
    }

    public ShareTaskRunnable(WebAppBridge webAppBridge, String text, String extra, String uri, String file) {
        mode = 1;
        target = webAppBridge;
        this.text = text;
        this.extra = extra;
        this.uri = uri;
        this.file = file;
    }
}
