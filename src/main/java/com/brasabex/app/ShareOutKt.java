/*
 * Sends content out of the app through the system share chooser. shareFile decodes a base64 data:
 * URL on a new thread, writes it to the cache directory, turns the file into a content Uri through
 * FileProvider and posts the chooser to the UI thread. shareText builds a text/plain intent
 * directly on the calling thread. Failures are logged under one tag and shown in a toast.
 */
package com.brasabex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Share-out (content leaves the app): share a file shown in the page, or a text selection. The
 * inbound direction (shared content arriving) is [ShareHandlerKt]. */
public final class ShareOutKt {
    private static final String TAG = "BrasabexApp";

    static void reportShareFailure(Activity activity, Exception e) {
        UiKt.longToast(activity, "Share failed: " + e.getMessage());
    }

    static void startShareIntent(Activity activity, String mime, Uri uri, String text) {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType(mime);
            intent.putExtra("android.intent.extra.STREAM", uri);
            if (text != null && text.length() != 0) intent.putExtra("android.intent.extra.TEXT", text);
            // Grant the receiving app read access to the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            // Reached when building or starting the chooser throws, for example when no app can
            // take the intent.
            Log.e(TAG, "shareFile intent failed", e);
            UiKt.longToast(activity, "Share failed: " + e.getMessage());
        }
    }

    /**
     * Shares a base64 data: URL as a file written to the cache dir. mimeType may be empty; it is then
     * derived from the data: URL.
     */
    public static final void shareFile(Activity activity, String text, String dataUrl,
                                       String fileName, String mimeType) {
        Log.i(TAG, "shareFile reached: " + fileName);
        // Anything other than a data: URL that contains a comma does nothing and gives no
        // feedback.
        if (dataUrl != null && dataUrl.startsWith("data:")) {
            int comma = dataUrl.indexOf(',');
            if (comma >= 0) new Thread(() -> {
                try {
                    String mime = mimeType;
                    // A mimeType without a slash, including an empty one, is replaced by the type
                    // read from the data: URL.
                    if (mime == null || mime.indexOf('/') < 0) mime = FileNames.INSTANCE.mimeOfDataUrl(dataUrl);
                    String ext = FileNames.INSTANCE.extensionForMime(mime);
                    String name = fileName != null ? (fileName.length() > 0 ? fileName : null) : null;
                    if (name == null) name = "shared_file";
                    String file_name = FileNames.INSTANCE.sanitizeShared(name);
                    // The extension test lowercases the name: if extensionForMime gives "png",
                    // "photo" becomes "photo.png", while "PHOTO.PNG" stays as it is.
                    if (ext != null && !file_name.toLowerCase(Locale.ROOT).endsWith("." + ext)) file_name = file_name + "." + ext;
                    // Everything after the first comma is decoded; bad base64 throws and the outer
                    // catch reports it.
                    byte bytes[] = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
                    File dir = new File(activity.getCacheDir(), file_name);
                    try {
                        FileOutputStream out = new FileOutputStream(dir);
                        try { out.write(bytes); } finally { out.close(); }
                        // The authority must match the one the FileProvider is registered under,
                        // or this call throws.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", dir);
                        activity.runOnUiThread(new ActionRunnable(activity, mime, uri, text));
                    } catch (Exception e) { Log.e(TAG, "shareFile failed", e); activity.runOnUiThread(new DeferredActionRunnable(activity, 2, e)); }
                } catch (Exception e) { Log.e(TAG, "shareFile failed", e); activity.runOnUiThread(new DeferredActionRunnable(activity, 2, e)); }
            }).start();
        }
    }

    /** Text share-out: hands the non-empty texts, joined by newlines, to any app. */
    public static final void shareText(Activity activity, String title, String text) {
        // Null and empty strings are dropped, so "a" and "" share just "a", "a" and "b" share
        // "a\nb", and two empty strings share nothing.
        String[] parts = {
                title == null || title.length() <= 0 ? null : title,
                text == null || text.length() <= 0 ? null : text
        };
        List<String> filtered = new ArrayList<>();
        for (int i = 0; i < 2; ++i) {
            String part = parts[i];
            if (part != null) filtered.add(part);
        }
        String joined = String.join("\n", filtered);
        if (joined.length() == 0) {
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", joined);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            Log.e(TAG, "shareText failed", e);
            Toast.makeText(activity, "Share failed", Toast.LENGTH_SHORT).show();
        }
    }
}
