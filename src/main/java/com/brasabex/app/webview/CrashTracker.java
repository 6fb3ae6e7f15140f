/*
 * Counts main WebView renderer crashes since the last page that finished loading.
 */
package com.brasabex.app.webview;

public final class CrashTracker {
    private static int crashes;

    private CrashTracker() {}

    /** Records one renderer crash and returns how many came in a row. */
    public static synchronized int recordCrash() {
        return ++crashes;
    }

    public static synchronized void reset() {
        crashes = 0;
    }
}
