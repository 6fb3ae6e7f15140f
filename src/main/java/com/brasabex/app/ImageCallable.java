package com.brasabex.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Defers one ImageActions task on a URL, either fetching and saving it or sharing an inline image.
 */
public final class ImageCallable implements Function0<Unit> {
    public final ImageActions images;
    public final String url;
    /** 0 = runFetchAndSave, 1 = shareInlineImage */
    public final int mode;

    /**
     * The two constructors differ only in argument order: ImageActions first selects mode 0, the
     * URL first selects mode 1.
     */
    public ImageCallable(ImageActions imageActions, String url) {
        mode = 0;
        images = imageActions;
        this.url = url;
    }

    @Override
    public final Unit invoke() {
        int mode = this.mode;
        ImageActions images = this.images;
        String url = this.url;
        switch (mode) {
            case 0:
                ImageActions.runFetchAndSave(images, url);
                break;
            default:
                ImageActions.shareInlineImage(images, url);
        }
        return Unit.INSTANCE;
    }

    public ImageCallable(String url, ImageActions imageActions) {
        mode = 1;
        this.url = url;
        images = imageActions;
    }
}
