/*
 * Serves three unrelated tasks, selected by mode: two ImageActions share paths, each taking a File
 * and a String, and a font-loading sequence that runs on a caller-supplied ThreadPoolExecutor. The
 * three Object fields are cast to different types depending on mode.
 */
package com.brasabex.app;

import androidx.emoji2.text.i_2;
import androidx.emoji2.text.n_2;
import androidx.emoji2.text.t_2;

import g.a;

import j2.b_2;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

public final class EmojiInitRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int mode;

    /** @param mode 0 = runShareFileFromDataUrl, 1 = runShareFile, otherwise load the emoji font */
    public EmojiInitRunnable(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object first = this.first;
        Object second = this.second;
        Object third = this.third;
        switch (mode) {
            case 0:
                ImageActions.runShareFileFromDataUrl((ImageActions) first, (File) second, (String) third);
                return;
            case 1:
                ImageActions.runShareFile((ImageActions) first, (File) second, (String) third);
                return;
            default:
                // In this branch first, second and third must be a g.a, a v2.a and a
                // ThreadPoolExecutor, in that order.
                a loader = (a) first;
                v2.a callback = (v2.a) second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) third;
                try {
                    i_2 config = b_2.E(loader.a);
                    // Throwing here, rather than returning, sends a missing configuration through
                    // the same catch block as every other failure.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    t_2 fontLoader = (t_2) config.a;
                    // The executor is stored while holding the lock on fontLoader.d, before
                    // loading starts.
                    synchronized (fontLoader.d) {
                        fontLoader.f = executor;
                    }
                    // On success the callback and executor go to n_2, and the executor is not shut
                    // down here.
                    config.a.a(new n_2(callback, executor));
                    return;
                } catch (Throwable e) {
                    callback.a0(e);
                    executor.shutdown();
                    return;
                }
        }
    }
}
