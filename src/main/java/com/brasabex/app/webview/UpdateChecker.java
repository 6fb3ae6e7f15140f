/*
 * Asks the releases service of SiteConfig.RELEASES_REPO for the newest release, off the UI
 * thread, and compares its version with the running one part by part, as numbers. The service
 * address is the one setting here: the system property brasabex.releases.url replaces the real
 * service, so a run can point it at a local releases server.
 */
package com.brasabex.app.webview;

import android.content.Context;
import android.os.Environment;

import com.brasabex.app.SiteConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class UpdateChecker {
    private static final int TIMEOUT_MS = 15_000;

    /** The result of one check; error is null unless the check failed. */
    public interface Callback {
        void onResult(boolean updateAvailable, String latestVersion, String downloadUrl, String error);
    }

    private UpdateChecker() {}

    public static String releasesUrl() {
        return System.getProperty("brasabex.releases.url",
                "https://api.github.com/repos/" + SiteConfig.RELEASES_REPO + "/releases/latest");
    }

    public static void checkForUpdates(String currentVersion, Callback callback) {
        new Thread(() -> {
            String latest;
            String downloadUrl;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(releasesUrl()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", SiteConfig.UPDATER_USER_AGENT);
                connection.setRequestProperty("Accept", "application/vnd.github+json");
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    callback.onResult(false, null, null, "HTTP " + code);
                    return;
                }
                String body;
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSONObject release = new JSONObject(body);
                latest = release.getString("tag_name").replaceFirst("^[vV]", "");
                downloadUrl = release.optString("html_url", null);
                JSONArray assets = release.optJSONArray("assets");
                for (int i = 0; assets != null && i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    if (asset.optString("name").toLowerCase(Locale.ROOT).endsWith(".apk")) {
                        downloadUrl = asset.getString("browser_download_url");
                        break;
                    }
                }
            } catch (Exception e) {
                callback.onResult(false, null, null, e.getMessage() != null ? e.getMessage() : e.toString());
                return;
            }
            callback.onResult(compareVersions(latest, currentVersion) > 0, latest, downloadUrl, null);
        }, "update-check").start();
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    public static int compareVersions(String a, String b) {
        String[] left = a.split("[^0-9]+");
        String[] right = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
            long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    /** An update file left in the app's downloads folder, or null. */
    public static File findDownloadedApk(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File[] files = dir == null ? null : dir.listFiles(new UpdateFileFilter());
        return files == null || files.length == 0 ? null : files[0];
    }

    public static boolean acceptUpdateFile(File dir, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("brasabex") && lower.endsWith(".apk");
    }
}
