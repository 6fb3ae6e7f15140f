/*
 * Exercises the settings screen by reaching it from the main screen's first-run dialog, then
 * pressing its controls and reading back prefs, started intents, dialogs, toasts and the
 * process-kill record. Update checks run against a local releases server whose address is passed
 * in a system property. The tests poll until the check button is enabled again. The WebView
 * manager dialog is measured and laid out by hand so its lists create rows that can be clicked.
 */
package com.brasabex.app;

import static com.brasabex.app.AppTestSupport.launch;
import static com.brasabex.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasabex.app.webview.WebViewManagerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import releases.ReleasesServer;

/** The settings screen, reached as the user reaches it: from the first-run dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The first-run dialog's negative button leads to settings. Idling runs the click, and the
     * started intent is then used to build the settings activity, so it gets the same extras.
     */
    private static SettingsActivity openSettings() {
        MainActivity main = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    /**
     * Reports whether the overlay's progress bar is visible. An overlay with no progress bar fails
     * the test.
     */
    private static boolean progressBarShown(MainActivity activity) {
        ViewGroup overlay = (ViewGroup) activity.loadingScreen.getOverlay();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof ProgressBar) return overlay.getChildAt(i).getVisibility() == View.VISIBLE;
        }
        throw new AssertionError("no progress bar");
    }

    @Test
    public void switchIsStoredAndApplyRestartsIntoIt() {
        SettingsActivity settings = openSettings();
        // A switch writes its pref at once, and the other pref stays at its default.
        settings.findViewById(R.id.loading_progress_switch).performClick();
        assertTrue(AppPrefsKt.getAppPrefs(settings).getBoolean("loading_progress", false));
        assertFalse(AppPrefsKt.getAppPrefs(settings).getBoolean("webview_optimize", false));

        // Apply starts the main activity, kills the process and finishes. A launch with that
        // intent then shows the progress bar, because the stored pref is read on start.
        settings.findViewById(R.id.apply_button).performClick();
        Intent relaunch = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(settings.isFinishing());
        assertTrue(progressBarShown(launch(relaunch)));
    }

    private static TextView checkUpdates(SettingsActivity settings, String url) throws InterruptedException {
        // The checker reads its URL from this property. Clearing it in finally leaves later checks
        // on the default.
        System.setProperty("brasabex.releases.url", url);
        try {
            Button button = settings.findViewById(R.id.check_update_button);
            button.performClick();
            // The button stays disabled while a check runs. waitFor returns once it is enabled
            // again, by which point the status has been set.
            assertFalse(button.isEnabled());
            waitFor(button::isEnabled);
        } finally {
            System.clearProperty("brasabex.releases.url");
        }
        return settings.findViewById(R.id.update_status);
    }

    @Test
    public void newerReleaseOffersItsDownload() throws Exception {
        // The server lists 1.9 and 9.9. Only 9.9 is newer than the app, so that is the one
        // offered.
        ReleasesServer server = new ReleasesServer("1.9", "9.9");
        // Port 0 lets the system pick a free port, and start returns it.
        int port = server.start(0);
        try {
            SettingsActivity settings = openSettings();
            TextView status = checkUpdates(settings, "http://127.0.0.1:" + port + "/releases/latest");
            assertEquals(settings.getString(R.string.update_available, "9.9"), status.getText().toString());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent browser = Shadows.shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().startsWith("http://127.0.0.1:" + port + "/"));

            // A result that arrives after the screen has closed shows no dialog.
            AlertDialog offered = (AlertDialog) ShadowDialog.getLatestDialog();
            // A second check starts and the screen finishes before its result arrives.
            System.setProperty("brasabex.releases.url", "http://127.0.0.1:" + port + "/releases/latest");
            settings.findViewById(R.id.check_update_button).performClick();
            settings.finish();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Polls for up to 500 times 10 ms until the looper has work queued, meaning the
            // check's result has been posted.
            for (int i = 0; i < 500 && Shadows.shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The latest dialog is still the first offer, so a result arriving after finish is
            // dropped.
            assertEquals(offered, ShadowDialog.getLatestDialog());
        } finally {
            System.clearProperty("brasabex.releases.url");
            server.stop();
        }
    }

    @Test
    public void sameReleaseIsUpToDateAndAFailedCheckSaysWhy() throws Exception {
        // A server reporting 2.0 makes the status say up to date, with the version in parentheses.
        ReleasesServer server = new ReleasesServer("2.0");
        int port = server.start(0);
        String url = "http://127.0.0.1:" + port + "/releases/latest";
        SettingsActivity settings = openSettings();
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        try {
            assertEquals(settings.getString(R.string.update_up_to_date) + " (v2.0)",
                    checkUpdates(settings, url).getText().toString());
        } finally {
            server.stop();
        }
        // With the server stopped, the status starts with Check failed, and no new dialog replaces
        // the welcome one.
        assertTrue(checkUpdates(settings, url).getText().toString().startsWith("Check failed: "));
        assertEquals(welcome, ShadowDialog.getLatestDialog());
        // A server with no releases answers HTTP 404, and the status shows that code.
        ReleasesServer empty = new ReleasesServer();
        url = "http://127.0.0.1:" + empty.start(0) + "/releases/latest";
        try {
            assertEquals("Check failed: HTTP 404", checkUpdates(settings, url).getText().toString());
        } finally {
            empty.stop();
        }
    }

    /**
     * Laying out the decor view at a 1000-pixel width makes the lists bind their rows, so
     * getChildAt can find them.
     */
    private static WebViewManagerDialog openManager(SettingsActivity settings) {
        settings.findViewById(R.id.webview_manager_button).performClick();
        WebViewManagerDialog dialog = (WebViewManagerDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        content.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, 1000, content.getMeasuredHeight());
        return dialog;
    }

    @Test
    public void webViewManagerSwitchesProviderAndRestarts() {
        // A fake provider with the WebView library meta-data key, so the dialog lists it as an
        // installed WebView.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "org.example.webview";
        provider.versionName = "120.0";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        provider.applicationInfo.metaData = new Bundle();
        provider.applicationInfo.metaData.putString("com.android.webview.WebViewLibrary", "libwebview.so");
        SettingsActivity settings = openSettings();
        Shadows.shadowOf(settings.getPackageManager()).installPackage(provider);

        WebViewManagerDialog dialog = openManager(settings);
        // The secondary button closes the dialog without a restart.
        dialog.findViewById(R.id.btn_secondary).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        dialog = openManager(settings);
        RecyclerView installed = dialog.findViewById(R.id.list_installed);
        // Only the fake provider is listed, and its row ends with its version name.
        assertEquals(1, installed.getAdapter().getItemCount());
        TextView row = (TextView) installed.getChildAt(0);
        assertTrue(row.getText().toString().endsWith(" 120.0"));
        row.performClick();
        RecyclerView downloadable = dialog.findViewById(R.id.list_downloadable);
        // Three download entries are offered. The first opens the store page of the system
        // WebView.
        assertEquals(3, downloadable.getAdapter().getItemCount());
        downloadable.getChildAt(0).findViewById(R.id.btn_download).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview",
                Shadows.shadowOf(settings).getNextStartedActivity().getDataString());
        // The primary button applies the choice: a toast says a restart is needed, changedWebView
        // becomes true, the process is killed and a relaunch is started.
        dialog.findViewById(R.id.btn_primary).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.webview_restart_required), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.changedWebView());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNotNull(Shadows.shadowOf(settings).getNextStartedActivity());
    }
}
