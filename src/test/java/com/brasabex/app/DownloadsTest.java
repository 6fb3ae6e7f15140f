/*
 * Runs MainActivity under Robolectric beside a local HTTP server and checks what the download
 * paths save and report. Each test drives the main WebView's download listener, the JavaScript
 * bridge or the long-press listener. It then waits on the latest toast and on saved, the one
 * buffer behind every Downloads content URI the resolver may hand out. Saves within a test append
 * to that buffer, so later assertions see earlier bytes too, while each new test instance starts
 * it empty. setUp starts the server before launching, and tearDown stops it.
 */
package com.brasabex.app;

import static com.brasabex.app.AppTestSupport.launch;
import static com.brasabex.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Saving to the Download folder: http links, data: and blob: URLs, and the image long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String PNG_DATA_URL = "data:image/png;base64,iVBORw0KGgo=";

    private HttpServer server;
    private MainActivity activity;
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // report.pdf gets a 13-byte PDF body; every other name gets an HTML login page.
            byte[] body = path.endsWith("report.pdf") ? "%PDF-1.4 body".getBytes(StandardCharsets.UTF_8)
                    : "<html>login</html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith("report.pdf") ? "application/pdf" : "text/html; charset=utf-8");
            // Only missing.pdf is a 404, so expired.pdf comes back as a 200 HTML page.
            exchange.sendResponseHeaders(path.endsWith("missing.pdf") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = launch();
        ShadowContentResolver resolver = Shadows.shadowOf(activity.getContentResolver());
        // Whichever of Downloads ids 0 to 9 an insert gets, its stream is written to saved, so up
        // to ten saves per test land in one buffer, in order.
        for (int id = 0; id < 10; id++) {
            resolver.registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.getContentUri("external"), id), saved);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private DownloadListener listener() {
        // The download listener the app set on the main WebView.
        return Shadows.shadowOf(activity.getWebView()).getDownloadListener();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    @Test
    public void httpDownloadIsSavedAndServerFailuresAreReported() throws Exception {
        listener().onDownloadStart(url("report.pdf"), null, null, "application/pdf", 13);
        // waitFor polls for about five seconds, idling the main looper between checks, so work
        // posted back from other threads can run.
        waitFor(() -> "Saved to Download/report.pdf".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("%PDF-1.4 body", saved.toString(StandardCharsets.UTF_8));

        listener().onDownloadStart(url("missing.pdf"), null, null, "application/pdf", 0);
        waitFor(() -> "Download failed: HTTP 404".equals(ShadowToast.getTextOfLatestToast()));

        listener().onDownloadStart(url("expired.pdf"), null, null, "application/pdf", 0);
        // A 200 answer typed text/html is taken as a web page, not the file.
        waitFor(() -> "Download failed: the server returned a web page (link may have expired)"
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void dataUrlIsSavedAndBlobEventRightAfterIsSuppressed() throws Exception {
        // The filename comes from the Content-Disposition value; 5 is the length of "Hello".
        listener().onDownloadStart("data:text/plain;base64,SGVsbG8=", null,
                "attachment; filename=\"note.txt\"", "text/plain", 5);
        waitFor(() -> "Saved to Download/note.txt".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hello", saved.toString(StandardCharsets.UTF_8));

        ShadowWebView webView = Shadows.shadowOf(activity.getWebView());
        String before = webView.getLastEvaluatedJavascript();
        listener().onDownloadStart("blob:https://gemini.google.com/1", null, null, "text/plain", 5);
        // No new script ran, so the blob event right after the data save was dropped.
        assertEquals(before, webView.getLastEvaluatedJavascript());

        // Without ";base64" the payload is percent-encoded text.
        listener().onDownloadStart("data:text/csv,a%2Cb%0A1%2C2", null,
                "attachment; filename=\"table.csv\"", "text/csv", 8);
        waitFor(() -> "Saved to Download/table.csv".equals(ShadowToast.getTextOfLatestToast()));
        // The earlier "Hello" stays in the shared buffer, followed by the decoded text a,b, a
        // newline, then 1,2.
        assertEquals("Helloa,b\n1,2", saved.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void blobUrlIsReadInThePageAndSavedFromTheBridge() throws Exception {
        // "chart" has no extension; the saved name takes .png from image/png.
        listener().onDownloadStart("blob:https://gemini.google.com/42", null,
                "attachment; filename=\"chart\"", "image/png", 8);
        ShadowWebView webView = Shadows.shadowOf(activity.getWebView());
        String script = webView.getLastEvaluatedJavascript();
        // A page script fetches the blob; its URL appears with the slash escaped as \/.
        assertTrue(script.contains("fetch(") && script.contains("gemini.google.com\\/42"));

        WebAppBridge bridge = (WebAppBridge) webView.getJavascriptInterface(WebAppBridge.NAME);
        bridge.onBlobResult(PNG_DATA_URL);
        waitFor(() -> "Saved to Download/chart.png".equals(ShadowToast.getTextOfLatestToast()));
        // 8 bytes: only this save, since the buffer is new for each test.
        assertEquals(8, saved.size());

        // A second blob right after a fetched one is fetched too; a fetch that fails says so,
        // and its timeout then finds nothing pending and stays silent.
        listener().onDownloadStart("blob:https://gemini.google.com/43", null, null, "image/png", 8);
        bridge.onBlobFailed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't download directly."));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Advancing the main looper by 31 seconds runs any pending timeout; the latest toast still
        // holds the failure text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't download directly."));

        // Chunks from a page outside the site neither join nor break a transfer of the site's.
        bridge.onBlobChunk("notes.txt", "text/plain", 0, 2, "SGVs");
        activity.getWebView().loadUrl("https://evil.example/");
        bridge.onBlobChunk("notes.txt", "text/plain", 1, 2, "WFla");
        activity.getWebView().loadUrl(SiteConfig.HOME_URL);
        // Back on the site, chunk 1 of 2 completes the transfer that chunk 0 started.
        bridge.onBlobChunk("notes.txt", "text/plain", 1, 2, "bG8=");
        waitFor(() -> "Saved to Download/notes.txt".equals(ShadowToast.getTextOfLatestToast()));
        // The assertion shows the transfer completed from the site's two chunks.
        assertTrue(saved.toString(StandardCharsets.UTF_8).endsWith("Hello"));
    }

    private static boolean longPress(WebView webView) {
        return Shadows.shadowOf(webView).getOnLongClickListener().onLongClick(webView);
    }

    @Test
    public void imageLongPressSharesAndDownloads() throws Exception {
        WebView webView = activity.getWebView();
        // The press is made to land on an image whose source is the data URL.
        Shadows.shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, PNG_DATA_URL));

        assertTrue(longPress(webView));
        // The long press opened a dialog; its share action is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_share).performClick();
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The image goes out as a content URI under the app's FileProvider authority.
        assertEquals("com.brasabex.app.fileprovider", stream.getAuthority());

        assertTrue(longPress(webView));
        ShadowDialog.getLatestDialog().findViewById(R.id.action_download).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Saved to Download/gemini_image_"));
        assertEquals(8, saved.size());

        Shadows.shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org"));
        // A link hit is not handled, so the press is not consumed.
        assertFalse(longPress(webView));
    }
}
