/*
 * Tests the download service end to end against a local HTTP server that serves a 3000-byte body
 * in 100-byte chunks. Each test starts the service with explicit intents and then checks the
 * broadcasts the host records for the five actions, along with the file left on disk. Any path
 * under /slow lets the tests catch a download halfway: the handler counts down requested after its
 * first chunk, then holds on gate until a test or tearDown opens it. Both latches are shared by
 * every handler thread.
 */
package com.obsaTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String P = "com.obsaTec.FileDownloader.broadcast.";
    private static final String X = "com.obsaTec.extra.";
    /**
     * Refilled in setUp: every byte is 'a' except the final 'z', so a file missing or reordering
     * its last chunk fails the array comparison.
     */
    private static final byte[] BODY = new byte[3000];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only these five broadcast actions are recorded, so host.last and host.await see nothing
     * else.
     */
    private final AppHost host = new AppHost().listen(P + "DOWNLOADING", P + "PROGRESS",
            P + "DOWNLOADED", P + "CANCELLED", P + "ERROR");
    /**
     * Opened once the first /slow chunk is flushed, so a test knows the download is mid-body
     * before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Each /slow chunk waits on this for up to 10 seconds; the await result is ignored, so a
     * closed gate only delays the body and never aborts it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * A cached pool gives every exchange its own thread, so a handler held on gate does not stall
     * a later request.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 'a');
        BODY[BODY.length - 1] = 'z';
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /missing/* is a 404, *.html is text/html, /slow/* holds the body after 100 bytes
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared even for the 404, so the service sees a complete body
            // and must refuse it on the status alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 3000 / 100 = 30 writes; the loop works only because the length is a multiple of
                // the chunk size, since write(BODY, i, 100) would run past the end otherwise.
                for (int i = 0; i < BODY.length; i += 100) {
                    out.write(BODY, i, 100);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        requested.countDown();
                        gate.await(10, TimeUnit.SECONDS);
                        Thread.sleep(5);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that shutdownNow sets, so the handler thread can
                // end.
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    @After
    public void tearDown() {
        // Opening the gate first releases any handler still held, so stop(0) and shutdownNow do
        // not leave it waiting out its 10 seconds.
        gate.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A null path leaves FROM_URI out; test.TAG echoes the path so the tests can check that each
     * broadcast carries the request's own extras.
     */
    private Intent request(String path, String to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        if (path != null) intent.putExtra(X + "FROM_URI", url(path));
        intent.putExtra(X + "TO_PATH", to);
        intent.putExtra("test.TAG", path);
        return intent;
    }

    @Test
    public void downloadsToAFileAndIntoAFolderBroadcastingWithTheRequestExtras() throws Exception {
        File folder = tmp.newFolder();
        File named = new File(folder, "named.mp3");
        // Each row is the URL path, TO_PATH and the expected file: a TO_PATH naming a file is kept
        // as is, while a folder gets the URL's last segment appended, e.g. /b/song.mp3 into folder
        // becomes folder/song.mp3.
        for (String[] c : new String[][] {{"/a/tune.mp3", named.getPath(), named.getPath()},
                {"/b/song.mp3", folder.getPath(), new File(folder, "song.mp3").getPath()}}) {
            // Cleared so host.last sees only this iteration's broadcasts.
            host.broadcasts.clear();
            host.start(request(c[0], c[1]));
            Intent done = host.await(P + "DOWNLOADED");
            assertEquals(c[2], done.getStringExtra(X + "TO_PATH"));
            assertEquals(url(c[0]), done.getStringExtra(X + "FROM_URI"));
            assertArrayEquals(BODY, Files.readAllBytes(new File(c[2]).toPath()));
            Intent progress = host.last(P + "PROGRESS");
            // The last PROGRESS must report the whole body: 3000 of 3000.
            assertEquals(BODY.length, progress.getLongExtra(X + "PROGRESS_BYTES", -1));
            assertEquals(BODY.length, progress.getLongExtra(X + "TOTAL_BYTES", -1));
            for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) {
                assertEquals(action, c[0], host.last(P + action).getStringExtra("test.TAG"));
            }
            assertNull(host.last(P + "ERROR"));
        }
    }

    @Test
    public void overwriteFalseKeepsAnExistingFile() throws Exception {
        File file = tmp.newFile("kept.mp3");
        Files.write(file.toPath(), "old".getBytes());
        Intent intent = request("/kept.mp3", file.getPath());
        // The download still reports DOWNLOADED, but the existing content must survive.
        intent.putExtra(X + "OVERWRITE", false);
        host.start(intent);
        host.await(P + "DOWNLOADED");
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aNotFoundOrAnUnacceptableTypeEndsInAnErrorAndWritesNoFile() throws Exception {
        for (String[] c : new String[][] {{"/missing/x.mp3", "404"}, {"/page.html", "text/html"}}) {
            host.broadcasts.clear();
            // The name comes from the expected text's length ("404" gives out3, "text/html" gives
            // out9), so the two cases never share a file.
            File file = new File(tmp.getRoot(), "out" + c[1].length());
            Intent intent = request(c[0], file.getPath());
            // The server sends "text/html; charset=utf-8", yet only "text/html" is listed, and the
            // ERROR message must still name it.
            intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES",
                    new ArrayList<>(Arrays.asList("text/html")));
            host.start(intent);
            Intent error = host.await(P + "ERROR");
            String message = error.getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            assertEquals(c[0], error.getStringExtra("test.TAG"));
            assertNull(host.last(P + "DOWNLOADED"));
            assertFalse(file.exists());
        }
    }

    @Test
    public void aCancelForTheDownloadingUriCancelsItAndOneForAnotherIsIgnored() throws Exception {
        File file = new File(tmp.getRoot(), "slow.mp3");
        host.start(request("/slow/slow.mp3", file.getPath()));
        host.await(P + "DOWNLOADING");
        // Holding here guarantees the server has sent its first chunk and is parked on gate.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // A CANCEL naming a different URI must not touch the running download.
        Intent other = new Intent("com.obsaTec.FileDownloader.action.CANCEL")
                .setClass(host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url("/other.mp3"));
        host.start(other);
        // Idling the main looper delivers anything pending, so a missing CANCELLED here means the
        // cancel was ignored and not merely late.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.last(P + "CANCELLED"));

        host.start(new Intent(other).putExtra(X + "FROM_URI", url("/slow/slow.mp3")));
        Intent cancelled = host.await(P + "CANCELLED");
        assertEquals(url("/slow/slow.mp3"), cancelled.getStringExtra(X + "FROM_URI"));

        // The worker then ends the download, removes the partial file and reports it once more.
        gate.countDown();
        // Exactly two CANCELLED broadcasts are expected: one when the cancel arrives and one when
        // the worker finishes.
        host.runUntil(() -> host.broadcasts.stream()
                .filter(b -> b.getAction().equals(P + "CANCELLED")).count() == 2);
        assertFalse(file.exists());
        assertNull(host.last(P + "DOWNLOADED"));
        // The queued CANCEL intents are no downloads: neither reports an error.
        host.start(request(null, tmp.getRoot().getPath()));
        host.runUntil(() -> host.broadcasts.stream().anyMatch(b -> b.getAction().equals(P + "ERROR")
                && b.getStringExtra(X + "FROM_URI") == null));
        // The bad request serves as a marker: once its ERROR appears, only one ERROR in total may
        // exist.
        assertEquals(1, host.broadcasts.stream().filter(b -> b.getAction().equals(P + "ERROR")).count());
    }

    @Test
    public void aCancelWithNoExtrasCancelsTheRunningDownload() throws Exception {
        // This does not wait on requested, so the cancel may land before any body bytes arrive;
        // the CANCELLED must still carry the running URI.
        host.start(request("/slow/any.mp3", new File(tmp.getRoot(), "any.mp3").getPath()));
        host.await(P + "DOWNLOADING");
        host.start(new Intent("com.obsaTec.FileDownloader.action.CANCEL").setClass(host.app, FileDownloader.class));
        assertEquals(url("/slow/any.mp3"), host.await(P + "CANCELLED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void noFromUriGivesTheInvalidParametersError() throws Exception {
        host.start(request(null, tmp.getRoot().getPath()));
        // The expected text is read from the app's string resource, so the assertion follows any
        // change to the wording.
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await(P + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }
}
