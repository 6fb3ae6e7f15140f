/*
 * Lists the installed WebView providers, which the user can pick from, and the WebView builds
 * that can be downloaded. The primary button hands the pick to the system's WebView update
 * service; changedWebView then tells whether the pick differs from the provider in use.
 */
package com.brasabex.app.webview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebViewCompat;

import com.brasabex.app.BrowserKt;
import com.brasabex.app.R;

import java.util.ArrayList;
import java.util.List;

public final class WebViewManagerDialog extends Dialog {
    private static final String TAG = "BrasabexApp";
    /** The meta-data that every WebView provider package declares. */
    private static final String WEBVIEW_LIBRARY = "com.android.webview.WebViewLibrary";

    private final WebViewInstalledAdapter installed;
    private final String currentPackage;
    private boolean changed;

    public WebViewManagerDialog(Context context, DialogInterface.OnDismissListener callback) {
        super(context);
        setContentView(R.layout.dialog_webview_manager);
        setTitle(R.string.webview_manager);
        PackageInfo current = WebViewCompat.getCurrentWebViewPackage(context);
        currentPackage = current == null ? null : current.packageName;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> providers = new ArrayList<>();
        int selected = -1;
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
            boolean provider = info.applicationInfo != null && info.applicationInfo.metaData != null
                    && info.applicationInfo.metaData.containsKey(WEBVIEW_LIBRARY);
            if (provider || info.packageName.equals(currentPackage)) {
                if (info.packageName.equals(currentPackage)) selected = providers.size();
                providers.add(info);
            }
        }
        installed = new WebViewInstalledAdapter(pm, providers, selected);
        RecyclerView installedList = findViewById(R.id.list_installed);
        installedList.setLayoutManager(new LinearLayoutManager(context));
        installedList.setAdapter(installed);

        WebViewSource[] sources = {
                new WebViewSource(WebViewImplementation.GOOGLE, "Android System WebView", "Google Play",
                        new WebViewClickListener(this, 1, "https://play.google.com/store/apps/details?id=com.google.android.webview"), true),
                new WebViewSource(WebViewImplementation.THORIUM, "Thorium WebView", "GitHub",
                        new WebViewClickListener(this, 1, "https://github.com/Alex313031/Thorium-Android/releases"), true),
                new WebViewSource(WebViewImplementation.MULCH, "Mulch WebView", "Divested Computing",
                        new WebViewClickListener(this, 1, "https://divestos.org/fdroid/official/"), true),
        };
        RecyclerView downloadable = findViewById(R.id.list_downloadable);
        downloadable.setLayoutManager(new LinearLayoutManager(context));
        downloadable.setAdapter(new WebViewDownloaderAdapter(context, sources));

        findViewById(R.id.btn_primary).setOnClickListener(new WebViewDialogClickListener(this, 0));
        findViewById(R.id.btn_secondary).setOnClickListener(new WebViewDialogClickListener(this, 1));
        setOnDismissListener(callback);
    }

    /** True once the user applied a provider other than the one in use. */
    public final boolean changedWebView() {
        return changed;
    }

    /** A download row: its page opens in the browser, which fetches the build. */
    public static void onEntryClick(WebViewManagerDialog dialog, String url, View view) {
        BrowserKt.openInBrowser(dialog.getContext(), url);
    }

    public static void onPrimaryButtonClick(WebViewManagerDialog dialog, View view) {
        String picked = dialog.installed.getSelectedPackage();
        if (picked != null && !picked.equals(dialog.currentPackage)) {
            dialog.changed = true;
            try {
                // The update service is hidden API, reached by reflection through
                // ProxyReflectionKt.invokeOn; it may refuse the pick, and changed still triggers
                // the restart.
                Object service = Class.forName("android.webkit.WebViewFactory").getMethod("getUpdateService").invoke(null);
                ProxyReflectionKt.invokeOn(service.getClass().getMethod("changeProviderAndSetting", String.class), service, new Object[]{picked});
            } catch (Throwable t) {
                Log.w(TAG, "WebView provider switch refused", t);
            }
        }
        dialog.dismiss();
    }

    public static void onSecondaryButtonClick(WebViewManagerDialog dialog, View view) {
        dialog.dismiss();
    }
}
