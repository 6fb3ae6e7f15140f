package com.brasabex.app;

import java.net.HttpURLConnection;

import p2.p_2;

/**
 * Receives an open HttpURLConnection and a file name, and either saves or shares the image stream,
 * returning the ImageActions result.
 */
public final class ImageResponseHandler implements p_2 {
    public final ImageActions images;
    public final int mode;

    public ImageResponseHandler(ImageActions imageActions, int mode) {
        this.mode = mode;
        images = imageActions;
    }

    @Override
    public final Object b(Object connection, Object name) {
        int mode = this.mode;
        ImageActions images = this.images;
        // Both casts run before the switch, so both modes require an HttpURLConnection and a
        // String name.
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        String fileName = (String) name;
        switch (mode) {
            case 0:
                return ImageActions.saveImageStream(images, httpConnection, fileName);
            default:
                return ImageActions.shareImageStream(images, httpConnection, fileName);
        }
    }
}
