package com.brasabex.app;

import java.net.HttpURLConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Receives an open HttpURLConnection and a file name, and either saves or shares the image stream,
 * returning Unit.
 */
public final class ImageResponseHandler implements Function2<Object, Object, Unit> {
    public final ImageActions images;
    public final int mode;

    public ImageResponseHandler(ImageActions imageActions, int mode) {
        this.mode = mode;
        images = imageActions;
    }

    @Override
    public final Unit invoke(Object connection, Object name) {
        int mode = this.mode;
        ImageActions images = this.images;
        // Both casts run before the switch, so both modes require an HttpURLConnection and a
        // String name.
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        String fileName = (String) name;
        switch (mode) {
            case 0:
                ImageActions.saveImageStream(images, httpConnection, fileName);
                break;
            default:
                ImageActions.shareImageStream(images, httpConnection, fileName);
        }
        return Unit.INSTANCE;
    }
}
