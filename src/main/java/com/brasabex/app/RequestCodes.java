/*
 * Holds four distinct request codes, 1001 to 1004, which callers pass when starting an activity
 * and compare when results come back.
 */
package com.brasabex.app;

/** Activity request codes used by this app. */
public final class RequestCodes {
    public static final int FILE_CHOOSER = 1001;
    public static final int CAMERA_FOR_CHOOSER = 1002;
    public static final int MEDIA_FOR_WEB = 1003;
    public static final int STORAGE_FOR_DOWNLOAD = 1004;
    public static final RequestCodes INSTANCE = new RequestCodes();

    private RequestCodes() {}
}
