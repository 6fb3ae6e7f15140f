package com.brasabex.app;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * One click listener class for the two image action buttons. It carries the dialog, the
 * ImageActions instance and the image URL into the handler.
 */
public final class ImageActionClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final ImageActions images;
    public final String url;
    public final int mode;

    public ImageActionClickListener(AlertDialog dialog, ImageActions imageActions, String url, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        images = imageActions;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        AlertDialog dialog = this.dialog;
        String url = this.url;
        ImageActions images = this.images;
        // Mode 0 shares and every other value downloads. The clicked view is passed on with the
        // stored values.
        switch (mode) {
            case 0:
                ImageActions.onShareClicked(dialog, images, url, view);
                return;
            default:
                ImageActions.onDownloadClicked(dialog, images, url, view);
        }
    }
}
