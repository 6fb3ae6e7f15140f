package com.brasabex.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Defers one of three Downloads operations, chosen by mode at construction. invoke forwards the
 * stored fields to the matching static method and returns Unit.
 */
public final class DownloadCallable implements Function0<Unit> {
    public final Downloads downloads;
    public final String mimeType;
    public final String name;
    /** 0 = writeBase64File, 1 = saveBase64Blob, 2 = startBlockingDownload */
    public final int mode;
    /**
     * A String of data in modes 0 and 1, and a Downloads.PendingDownload in mode 2. The cast in
     * invoke throws ClassCastException if the type does not match mode.
     */
    public final Object pending;

    /**
     * This constructor and the mode 1 one both take three Strings and a Downloads. Only the
     * position of Downloads, second here and first there, decides whether writeBase64File or
     * saveBase64Blob runs.
     */
    public DownloadCallable(String name, Downloads downloads, String mimeType, String data) {
        mode = 0;
        this.name = name;
        this.downloads = downloads;
        this.mimeType = mimeType;
        pending = data;
    }

    @Override
    public final Unit invoke() {
        int mode = this.mode;
        Downloads downloads = this.downloads;
        String mimeType = this.mimeType;
        String name = this.name;
        Object pending = this.pending;
        switch (mode) {
            case 0:
                Downloads.writeBase64File(downloads, name, mimeType, (String) pending);
                break;
            case 1:
                Downloads.saveBase64Blob(downloads, name, mimeType, (String) pending);
                break;
            default:
                Downloads.startBlockingDownload(downloads, (Downloads.PendingDownload) pending, name, mimeType);
        }
        return Unit.INSTANCE;
    }

    public DownloadCallable(Downloads downloads, Downloads.PendingDownload pendingDownload, String name, String mimeType) {
        mode = 2;
        this.downloads = downloads;
        pending = pendingDownload;
        this.name = name;
        this.mimeType = mimeType;
    }

    public DownloadCallable(Downloads downloads, String name, String mimeType, String data) {
        mode = 1;
        this.downloads = downloads;
        this.name = name;
        this.mimeType = mimeType;
        pending = data;
    }
}
