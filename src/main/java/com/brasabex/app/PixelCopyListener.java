package com.brasabex.app;

import android.graphics.Bitmap;
import android.view.PixelCopy;

/**
 * Carries the target bitmap and a request token into the PixelCopy completion callback, so
 * ResumeSnapshot can tell which request finished. The framework supplies the result code, which is
 * forwarded unchanged.
 */
public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final ResumeSnapshot resume;
    public final Bitmap bitmap;
    public final int token;

    public PixelCopyListener(ResumeSnapshot resumeSnapshot, Bitmap bitmap, int token) {
        resume = resumeSnapshot;
        this.bitmap = bitmap;
        this.token = token;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        ResumeSnapshot.onPixelCopyDone(resume, bitmap, token, result);
    }
}
