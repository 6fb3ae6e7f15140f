/*
 * Robolectric tests of sharing in both directions. Incoming ACTION_SEND and ACTION_PROCESS_TEXT
 * intents are checked first for their clipboard copy and ShareHandler's pending state. They are
 * checked again, after pageLoadedAndComposerReady simulates the load and the composer poll, for
 * the script run in the WebView. The outgoing case calls the page's bridge directly and inspects
 * the intent the activity starts.
 */
package com.brasabex.app;

import static com.brasabex.app.AppTestSupport.launch;
import static com.brasabex.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Content shared into the app from other apps, and files the page shares out. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Reads the first clip item as text; with nothing copied, getPrimaryClip returns null and this
     * throws, failing the test.
     */
    private static String clipboardText(Context context) {
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The page finishes loading and answers the composer poll with "ready". */
    private static void pageLoadedAndComposerReady(MainActivity activity) {
        WebView webView = activity.getWebView();
        ShadowWebView shadow = Shadows.shadowOf(webView);
        // onPageFinished has to run first so that the composer poll is the last recorded callback;
        // the next line answers it JSON-encoded, as evaluateJavascript delivers values.
        shadow.getWebViewClient().onPageFinished(webView, SiteConfig.HOME_URL);
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ready\"");
    }

    @Test
    public void sharedTextIsCopiedAndFocusesTheComposerAfterTheLoad() {
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Summarise this"));
        // Both hold right after launch, before any page load: the text is copied at once, while
        // focusing waits for the composer.
        assertEquals("Summarise this", clipboardText(activity));
        assertTrue(activity.getShare().getPendingAutoFocusText());

        pageLoadedAndComposerReady(activity);
        // Once the poll answers ready, the pending focus becomes the last evaluated script.
        assertTrue(Shadows.shadowOf(activity.getWebView()).getLastEvaluatedJavascript().contains("composer focus"));
    }

    @Test
    public void sharedFileIsCopiedAndDroppedIntoTheComposer() throws Exception {
        byte[] bytes = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
        Uri stream = Uri.parse("content://com.example.files/docs/report.pdf");
        // The shadow resolver returns these bytes when the activity opens the shared content URI.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(stream, new ByteArrayInputStream(bytes));
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, stream));
        ShareHandler share = activity.getShare();
        // The copy completes asynchronously, so waitFor polls until the pending Base64 is set.
        waitFor(() -> share.getPendingFileB64() != null);
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), share.getPendingFileB64());
        // The cached copy takes the URI's last segment, report.pdf, as its name, and the pending
        // URI reaches it through the FileProvider authority.
        File copy = new File(CacheCleaner.INSTANCE.sharedFilesDir(activity), "report.pdf");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals("com.brasabex.app.fileprovider", share.getPendingShareFileUri().getAuthority());

        pageLoadedAndComposerReady(activity);
        assertNull(share.getPendingFileB64());
        String drop = Shadows.shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
        // The name and type appear JSON-quoted, with the slash in the type escaped by a backslash,
        // hence the expected application\/pdf.
        assertTrue(drop.contains("\"report.pdf\"") && drop.contains("\"application\\/pdf\""));
    }

    @Test
    public void textSelectedInAnotherAppReachesTheRunningApp() {
        // setup() takes a plain launcher start to resumed, so the next intent reaches the running
        // activity through newIntent rather than a fresh launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName("com.brasabex.app", MainActivity.class.getName())).setup();
        controller.newIntent(new Intent(Intent.ACTION_PROCESS_TEXT)
                .setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "selected words"));
        assertEquals("selected words", clipboardText(controller.get()));
        assertTrue(controller.get().getShare().getPendingAutoFocusText());
    }

    @Test
    public void fileFromThePageIsSharedOutThroughTheProvider() throws Exception {
        MainActivity activity = launch();
        // Takes the object the activity registered as the page's JavaScript interface and calls it
        // as page script would.
        WebAppBridge bridge = (WebAppBridge) Shadows.shadowOf(activity.getWebView()).getJavascriptInterface(WebAppBridge.NAME);
        bridge.shareFile("", "data:text/plain;base64,SGVsbG8=", "note", "");
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent carries the send intent inside EXTRA_INTENT, so the test unwraps it
        // before checking type and stream.
        Intent send = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.brasabex.app.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/note.txt"));
    }
}
