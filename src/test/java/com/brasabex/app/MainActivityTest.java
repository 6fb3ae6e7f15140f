/*
 * Drives the main screen under Robolectric the way the platform would. Each test launches the
 * activity through the shared helper, takes the clients and JavaScript bridge the activity
 * installed on its WebView from the shadow WebView, and calls their callbacks directly. Results
 * are read back from the activity's fields, the shadow activity's queue of started intents, the
 * clipboard, dialogs and the log. Some steps only take effect once queued work runs, so those
 * tests idle the main looper before asserting.
 */
package com.brasabex.app;

import static com.brasabex.app.AppTestSupport.launch;
import static com.brasabex.app.AppTestSupport.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brasabex.app.assistant.AssistantLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The main screen's jobs, each through the WebView's clients and bridge as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartLoadsHomePageBehindOverlay() {
        // Right after launch the WebView has already been asked to load the home page, while the
        // loading overlay still covers it.
        MainActivity activity = launch();
        assertEquals(SiteConfig.HOME_URL, Shadows.shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.loadingScreen.getOverlay().getVisibility());
        // The WebView is child 0 and the overlay sits at a higher index, so the overlay is drawn
        // above the page.
        assertEquals(0, activity.rootLayout.indexOfChild(activity.getWebView()));
        assertTrue(activity.rootLayout.indexOfChild(activity.loadingScreen.getOverlay()) > 0);
    }

    @Test
    public void navigationLoadsSitePagesOpensOthersOutsideAndBlocksFiles() {
        MainActivity activity = launch();
        WebView view = activity.getWebView();
        WebViewClient client = Shadows.shadowOf(view).getWebViewClient();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Launch may queue intents of its own, so the queue is cleared first. After that, each
        // getNextStartedActivity below sees only what that one URL caused.
        shadow.clearNextStartedActivities();

        // Returning false lets the WebView load the URL itself, and no intent is started.
        // Returning true means the app took the URL over.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://gemini.google.com/app/abc", true)));
        assertNull(shadow.getNextStartedActivity());

        // A URL outside the site is taken over and passed on as an ACTION_VIEW intent carrying the
        // same URL.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/page", true)));
        Intent outside = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/page", outside.getDataString());

        // A file URL is also taken over, but no intent follows, so it is neither loaded nor passed
        // on.
        assertTrue(client.shouldOverrideUrlLoading(view, request("file:///sdcard/secret.txt", true)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void bridgeCopiesSharesAndEndsLoadingOnlyForTheSite() {
        MainActivity activity = launch();
        WebView view = activity.getWebView();
        // This is the object registered under WebAppBridge.NAME. Calling its methods directly acts
        // as the page's script would.
        WebAppBridge bridge = (WebAppBridge) Shadows.shadowOf(view).getJavascriptInterface(WebAppBridge.NAME);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        bridge.copyToClipboard("copied answer");
        assertEquals("copied answer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The queue is cleared first, so the next started intent is the one shareText produced.
        Shadows.shadowOf(activity).clearNextStartedActivities();
        bridge.shareText("Title", "Body");
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        // shareText starts a chooser that wraps the send intent. The send text joins title and
        // body with a newline, so Title and Body give a two-line text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Title\nBody", send.getStringExtra(Intent.EXTRA_TEXT));

        // pageReady marks the first load as done and hides the overlay.
        bridge.pageReady();
        assertTrue(activity.getInitialLoadComplete());
        assertEquals(View.GONE, activity.loadingScreen.getOverlay().getVisibility());

        // A page outside the site gets nothing from the bridge.
        view.loadUrl("https://evil.example/");
        // Once the WebView has been pointed at a foreign page, the copy call leaves the clipboard
        // holding the earlier text, so the bridge acts only for the site.
        bridge.copyToClipboard("stolen");
        assertEquals("copied answer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void popupWindowOpensOverThePageAndBackClosesIt() {
        MainActivity activity = launch();
        WebView main = activity.getWebView();
        // onCreateWindow hands the new WebView back through this transport, which is sent as the
        // message's object.
        WebView.WebViewTransport transport = main.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // The arguments mean the window is not a dialog and comes from a user gesture. The true
        // result says a window was made.
        assertTrue(Shadows.shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, message));
        WebView popup = transport.getWebView();
        assertNotNull(popup);
        // Once a sign-in page starts loading in the popup, the popup is attached to the root
        // layout.
        Shadows.shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://accounts.google.com/signin", null);
        assertSame(activity.rootLayout, popup.getParent());

        // Back removes the popup from the layout rather than finishing the activity.
        activity.onBackPressed();
        assertNull(popup.getParent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineDialogRetriesAndRendererCrashRebuildsTheWebView() {
        MainActivity activity = launch();
        WebView first = activity.getWebView();
        WebViewClient client = Shadows.shadowOf(first).getWebViewClient();

        // A main-frame error shows the offline dialog and hides the overlay, so the dialog is not
        // covered.
        client.onReceivedError(first, request(SiteConfig.HOME_URL, true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals(View.GONE, activity.loadingScreen.getOverlay().getVisibility());
        // The positive button retries. Idling the looper lets the retry's queued work run, after
        // which the overlay covers the page again.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.loadingScreen.getOverlay().getVisibility());

        // The started chat URL is what the activity reloads if the renderer dies.
        client.onPageStarted(first, "https://gemini.google.com/app/chat42", null);
        // Returning true keeps the app alive. The activity puts a fresh WebView at index 0 and
        // loads the chat URL recorded just before.
        assertTrue(client.onRenderProcessGone(first, null));
        WebView second = activity.getWebView();
        assertNotSame(first, second);
        assertEquals(0, activity.rootLayout.indexOfChild(second));
        assertEquals("https://gemini.google.com/app/chat42", Shadows.shadowOf(second).getLastLoadedUrl());

        // Dying again before the reload finished falls back to the app page.
        Shadows.shadowOf(second).getWebViewClient().onRenderProcessGone(second, null);
        // The chat URL is not tried a second time after the failed reload.
        assertEquals("https://gemini.google.com/app", Shadows.shadowOf(activity.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        MainActivity activity = launch();
        // The camera permission is granted before the page asks for a file.
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebView view = activity.getWebView();
        List<Uri[]> results = new ArrayList<>();

        // The callback is results::add, so whatever the activity delivers lands in the list. The
        // true result means the activity took over the request.
        assertTrue(Shadows.shadowOf(view).getWebChromeClient().onShowFileChooser(view, results::add, new AnyFileParams()));
        // The chooser is started for a result under FILE_CHOOSER, and that code is how the answer
        // is routed back.
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RequestCodes.FILE_CHOOSER, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/1");
        // RESULT_OK with the picked URI as data reaches the page as a one-element array.
        Shadows.shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, results.get(0));
    }

    @Test
    public void sitePermissionIsGrantedAfterTheAskAndDeniedToOtherOrigins() {
        MainActivity activity = launch();
        WebChromeClient chrome = Shadows.shadowOf(activity.getWebView()).getWebChromeClient();
        RecordingRequest site = new RecordingRequest("https://gemini.google.com");
        // The site's camera request first makes the activity ask the system for the CAMERA runtime
        // permission.
        chrome.onPermissionRequest(site);
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // When the answer under MEDIA_FOR_WEB reports the camera as granted, the waiting site
        // request is granted video capture.
        activity.onRequestPermissionsResult(RequestCodes.MEDIA_FOR_WEB, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, site.granted);

        RecordingRequest other = new RecordingRequest("https://evil.example");
        // A request from another origin is denied at once and never granted.
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        assertNull(other.granted);
    }

    @Test
    public void printRequestFromThePageReachesThePrintService() {
        MainActivity activity = launch();
        WebAppBridge bridge = (WebAppBridge) Shadows.shadowOf(activity.getWebView()).getJavascriptInterface(WebAppBridge.NAME);
        // Two calls in a row lead to a single logged print request. Idling lets any queued print
        // work run before the log is counted.
        bridge.onPrintRequested();
        bridge.onPrintRequested();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        long requests = ShadowLog.getLogsForTag("BrasabexApp").stream()
                .filter(item -> item.msg.startsWith("print requested: ")).count();
        assertEquals(1, requests);
    }

    @Test
    public void assistantRelaunchFocusesTheComposerOnceItIsReady() {
        // The assistant entry activity starts the main activity and finishes itself.
        AssistantLaunchActivity assistant = Robolectric.buildActivity(AssistantLaunchActivity.class).setup().get();
        Intent relaunch = Shadows.shadowOf(assistant).getNextStartedActivity();
        assertTrue(assistant.isFinishing());
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

        // A launch with that intent makes the main activity evaluate a script containing
        // __brasabexLoad.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        ShadowWebView web = Shadows.shadowOf(activity.getWebView());
        assertTrue(web.getLastEvaluatedJavascript().contains("__brasabexLoad"));
        // evaluateJavascript hands its result back JSON-encoded, hence the inner quotes. A ready
        // answer leads to a script that focuses the composer.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ready|3000|2000\"");
        assertTrue(web.getLastEvaluatedJavascript().contains("composer focus"));
    }

    /** The page's plain "choose a file" request. */
    private static final class AnyFileParams extends WebChromeClient.FileChooserParams {
        /**
         * MODE_OPEN asks for one existing file. Empty accept types put no filter on the file type.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /** A site's camera request that records the WebView's answer. */
    private static final class RecordingRequest extends PermissionRequest {
        /**
         * Parsed once in the constructor, so getOrigin returns the same Uri on every call.
         */
        private final Uri origin;
        /**
         * granted stays null, and denied stays false, until the code under test answers.
         */
        String[] granted;
        boolean denied;

        RecordingRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
