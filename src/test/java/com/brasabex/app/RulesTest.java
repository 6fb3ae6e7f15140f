/*
 * Checks the app's rule objects with literal inputs: file naming from headers and MIME types,
 * reassembly of chunked blob transfers, the startup sweep of old cache files and the navigation
 * policy's decisions. FileNames and NavigationPolicy are shared singletons whose results are
 * compared directly. BlobTransfers gets a fresh instance because it keeps state between calls.
 * Only the sweep test launches the main screen, since the sweep runs as part of startup.
 */
package com.brasabex.app;

import static com.brasabex.app.AppTestSupport.launch;
import static com.brasabex.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brasabex.app.NavigationPolicy.Decision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules that downloads, sharing, the cache sweep and navigation rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final FileNames NAMES = FileNames.INSTANCE;
    private static final NavigationPolicy POLICY = NavigationPolicy.INSTANCE;

    @Test
    public void fileNamesComeFromHeadersAndStaySafe() {
        // A filename* value in RFC 5987 form is percent-decoded. A plain filename is taken
        // literally, so a plus sign and a bare percent sign survive.
        assertEquals("my report.pdf", NAMES.fromDisposition("attachment; filename*=UTF-8''my%20report.pdf"));
        assertEquals("a+b.txt", NAMES.fromDisposition("attachment; filename=\"a+b.txt\""));
        assertEquals("50%off.txt", NAMES.fromDisposition("attachment; filename=50%off.txt"));
        // A filename* with an invalid escape gives null rather than a half-decoded name.
        assertNull(NAMES.fromDisposition("attachment; filename*=UTF-8''bad%zz"));
        // Path separators become underscores, and a blank name falls back to a default.
        assertEquals("a_b_c", NAMES.sanitize("a/b\\c"));
        assertEquals("download", NAMES.sanitize("   "));
        // A 305-character name (300 plus .docx) is cut to 200 characters while keeping the end, so
        // the extension survives.
        String longName = NAMES.sanitize("x".repeat(300) + ".docx");
        assertEquals(200, longName.length());
        assertTrue(longName.endsWith("x.docx"));
        // Leading dots are stripped from shared file names.
        assertEquals("env", NAMES.sanitizeShared("..env"));
        assertEquals("image/png", NAMES.mimeOfDataUrl("data:image/png;base64,AAAA"));
        // A data URL with no media type counts as octet-stream.
        assertEquals("application/octet-stream", NAMES.mimeOfDataUrl("data:,hello"));
        // The lookup ignores letter case and anything after the semicolon. Unknown types give
        // null.
        assertEquals("docx", NAMES.extensionForMime(
                "Application/vnd.openxmlformats-officedocument.wordprocessingml.document; charset=x"));
        assertNull(NAMES.extensionForMime("application/x-unknown-thing"));
    }

    @Test
    public void blobChunksAssembleOnlyInOrderAndWithinTheLimits() {
        BlobTransfers transfers = new BlobTransfers();
        // append returns the joined data only when the final chunk of an in-order transfer
        // arrives, and null otherwise. The last argument is the clock value that idle times are
        // measured against.
        assertNull(transfers.append("a", 0, 2, "QU", 0));
        assertEquals("QUJD", transfers.append("a", 1, 2, "JD", 1));
        // A completed transfer is dropped, so repeating its final chunk joins nothing.
        assertNull(transfers.append("a", 1, 2, "JD", 2));

        // Transfer b gets chunk 2 before chunk 1, so it never completes, even though all three
        // chunks arrive.
        assertNull(transfers.append("b", 0, 3, "x", 0));
        assertNull(transfers.append("b", 2, 3, "z", 1));
        assertNull(transfers.append("b", 1, 3, "y", 2));

        // Once all MAX_TRANSFERS slots are full, a new transfer is refused. The first chunk of
        // late is dropped, so its second chunk finds nothing to join.
        for (int i = 0; i < BlobTransfers.MAX_TRANSFERS; i++) assertNull(transfers.append("t" + i, 0, 2, "x", 0));
        assertNull(transfers.append("late", 0, 2, "x", 0));
        assertNull(transfers.append("late", 1, 2, "y", 0));
        // Past TRANSFER_IDLE_MS the idle transfers no longer hold their slots. late can now start
        // and finish, while t0 has been cleared, so its second chunk gives null.
        assertNull(transfers.append("late", 0, 2, "x", BlobTransfers.TRANSFER_IDLE_MS + 1));
        assertEquals("xy", transfers.append("late", 1, 2, "y", BlobTransfers.TRANSFER_IDLE_MS + 2));
        assertNull(transfers.append("t0", 1, 2, "y", BlobTransfers.TRANSFER_IDLE_MS + 3));

        // A chunk longer than MAX_CHUNK_CHARS is refused, even as the only chunk.
        assertNull(transfers.append("c", 0, 1, "x".repeat(BlobTransfers.MAX_CHUNK_CHARS + 1), 0));
    }

    @Test
    public void startSweepsOnlyStaleCacheFilesOfTheApp() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File shared = new File(cache, CacheFiles.SHARED_DIR);
        shared.mkdirs();
        // These files are dated one minute past MAX_AGE_MS, so they count as stale.
        long old = System.currentTimeMillis() - CacheFiles.MAX_AGE_MS - 60_000;
        File staleCapture = touch(new File(cache, "camera_capture_1.jpg"), old);
        File staleOther = touch(new File(cache, "notes.txt"), old);
        File freshImage = touch(new File(cache, "shared_image_2.png"), System.currentTimeMillis());
        File staleShared = touch(new File(shared, "report.pdf"), old);
        // The sweep is not finished when launch returns, so the test polls until both stale app
        // files are gone.
        launch();
        waitFor(() -> !staleCapture.exists() && !staleShared.exists());
        // A stale file with an unrelated name and a fresh file with an app prefix are both kept.
        assertTrue(staleOther.exists());
        assertTrue(freshImage.exists());
    }

    /**
     * Fails if the file already exists or its time can't be set, so the later checks rest on known
     * ages.
     */
    private static File touch(File file, long modified) throws Exception {
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void navigationRulesForSignInChallengesAndFrames() {
        // Sign-in hosts load on known country domains. An unknown one, or plain http, goes
        // outside.
        assertEquals(Decision.LOAD, POLICY.decideMainFrame("https://accounts.google.co.uk/signin", false));
        assertEquals(Decision.OPEN_EXTERNALLY, POLICY.decideMainFrame("https://accounts.google.xx/signin", false));
        assertEquals(Decision.OPEN_EXTERNALLY, POLICY.decideMainFrame("http://accounts.youtube.com/x", false));
        // Only the challenge page under the sorry path loads. The bare path without the trailing
        // segment does not.
        assertEquals(Decision.LOAD, POLICY.decideMainFrame("https://www.google.com/sorry/index", false));
        assertEquals(Decision.OPEN_EXTERNALLY, POLICY.decideMainFrame("https://www.google.com/sorry", false));
        // Another service's page loads only when the flag is true.
        assertEquals(Decision.OPEN_EXTERNALLY, POLICY.decideMainFrame("https://mail.google.com/", false));
        assertEquals(Decision.LOAD, POLICY.decideMainFrame("https://mail.google.com/", true));
        // Non-web schemes such as mailto go outside, content URLs are blocked, and about:blank
        // loads.
        assertEquals(Decision.OPEN_EXTERNALLY, POLICY.decideMainFrame("mailto:a@b.c", false));
        assertEquals(Decision.BLOCK, POLICY.decideMainFrame("content://x/y", false));
        assertEquals(Decision.LOAD, POLICY.decideMainFrame("about:blank", false));

        // Subframes are decided separately. A host that only shares the domain's trailing letters,
        // with no dot before them, is not treated as a subdomain.
        assertEquals(Decision.LOAD, POLICY.decideFrame("https://www.gstatic.com/frame"));
        assertEquals(Decision.OPEN_EXTERNALLY, POLICY.decideFrame("https://badgoogle.com/frame"));
        // The login chain rejects plain http even on the sign-in host.
        assertFalse(POLICY.isLoginChainUrl("http://accounts.google.com/"));
        assertTrue(POLICY.isSignInContextUrl("https://accounts.youtube.com/x"));
        // The app path counts as finished sign-in, but an auth path on the same host does not.
        assertTrue(POLICY.isLoginFinishedUrl("https://gemini.google.com/app"));
        assertFalse(POLICY.isLoginFinishedUrl("https://gemini.google.com/auth/x"));
    }
}
