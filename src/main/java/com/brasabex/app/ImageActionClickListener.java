package com.brasabex.app;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * One click listener class for the two image action buttons. It carries the dialog, the
 * ImageActions instance and the image URL into the handler.
 */
public final class ImageActionClickListener implements View.OnClickListener {
    public final AlertDialog listener;
    public final ImageActions images;
    public final String url;
    public final int mode;

    public ImageActionClickListener(AlertDialog listener, ImageActions imageActions, String url, int mode) {
        this.mode = mode;
        this.listener = listener;
        images = imageActions;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        AlertDialog listener = this.listener;
        String url = this.url;
        ImageActions images = this.images;
        // Mode 0 shares and every other value downloads. The clicked view is passed on with the
        // stored values.
        switch (mode) {
            case 0:
                ImageActions.onShareClicked(listener, images, url, view);
                return;
            default:
                ImageActions.onDownloadClicked(listener, images, url, view);
        }
    }
}
