/*
 * Drives AudioCacheService and its saver and updater services through AppHost against a local HTTP
 * server, checking broadcasts, notifications, files and the map in memory. The server answers
 * every path with BODY, sending the first CHUNK bytes and holding the rest until gate opens, so a
 * test can watch a download under way and choose when it ends. setUp clears the static registry
 * and starts a fresh server; tearDown destroys the services, opens gate and stops the server.
 * Where a save or load must be caught half way, the app's file is made a named pipe that blocks
 * the service until the test opens the other end.
 */
package com.obsaTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the service's broadcasts, the extra keys, and the saver's and updater's
     * actions; each use appends the rest of the name.
     */
    private static final String B = "com.obsaTec.AudioCache.broadcast.";
    private static final String E = "com.obsaTec.extra.";
    private static final String S = "com.obsaTec.AudioCacheSaver.";
    private static final String U = "com.obsaTec.AudioCacheUpdater.";
    // The server sends one progress chunk of the downloader, then holds the rest until the gate opens.
    private static final int CHUNK = 2 * 1024 * 1024;
    /**
     * Static, so it survives between tests; setUp zeroes it because the overwrite step fills it
     * with 'n'. It is CHUNK plus 100 bytes, so exactly 100 bytes wait behind gate.
     */
    private static final byte[] BODY = new byte[CHUNK + 100];

    /**
     * Receivers are registered when the test object is built, before any service starts, so no
     * early broadcast is missed.
     */
    private final AppHost host = new AppHost().listen(B + "LOADED", B + "ERROR", B + "DOWNLOADING",
            B + "STATUS_CHANGE", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED", B + "SAVED", B + "CANCELLED",
            S + "broadcast.SAVED", S + "broadcast.CANCELLED", S + "broadcast.ERROR", U + "broadcast.SAVED", U + "broadcast.CANCELLED");
    /**
     * Opened at most once per test; once open, await returns at once, so every later request is
     * served whole without waiting.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Synchronized because the server's pool threads add paths while the test thread reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * A cached pool gives each request its own thread, so a request held at gate does not keep
     * another from being served.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private AudioCacheService service;
    private ServiceController<AudioCacheService> bound;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BODY, (byte) 0);
        // The registry is static, so it outlives a test within the sandbox.
        for (String name : Arrays.asList("one", "four", "five", "six", "other", "seven", "eight", "bound")) {
            // Registering null drops any map an earlier test left under these names.
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 lets the system pick a free port, which url reads back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(this.pool);
        this.server.createContext("/", exchange -> {
            this.requests.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is sent up front, so the client knows the full size before gate opens;
            // the notification's maximum is checked against it.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing pushes the first chunk to the client now, so its progress shows while
                // the rest waits.
                out.write(BODY, 0, CHUNK);
                out.flush();
                // Waits at most 10 s; after that the rest is sent even if gate never opened.
                this.gate.await(10, TimeUnit.SECONDS);
                out.write(BODY, CHUNK, BODY.length - CHUNK);
            } catch (InterruptedException e) {
                // shutdownNow interrupts a handler still waiting here, which then ends its
                // exchange with an IOException.
                throw new IOException(e);
            }
        });
        this.server.start();
    }

    @After
    public void tearDown() {
        // Android would destroy the services; their receivers would otherwise hear later tests.
        if (this.service != null) {
            this.service.onDestroy();
        }
        if (this.bound != null) {
            // The bound service was built outside AppHost, so its own controller destroys it.
            this.bound.destroy();
        }
        // Frees any handler still waiting at gate before the server stops.
        this.gate.countDown();
        this.server.stop(0);
        this.pool.shutdownNow();
    }

    private Intent action(String name) {
        // Names the service class as the component, which AppHost.start needs to find it.
        return new Intent(this.host.app, AudioCacheService.class).setAction("com.obsaTec.AudioCache.action." + name);
    }

    private AudioCacheService start() {
        // Kept so tearDown can destroy this instance.
        this.service = this.host.start(action("START"));
        return this.service;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + name;
    }

    /**
     * Writes a cache file holding one downloaded entry.
     */
    private void seed(String name, String key, String path) throws IOException {
        // Saved at once with a signal never cancelled, so the file is complete before the test
        // goes on.
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(key, path);
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(this.host.app, name, new CancelSignal());
    }

    /**
     * Makes the app's private file a named pipe: whoever opens one end waits for the other.
     */
    private File pipe(String name) throws Exception {
        File file = this.host.app.getFileStreamPath(name);
        file.getParentFile().mkdirs();
        // Runs the system's mkfifo command; the directories were made first, since mkfifo does not
        // create them.
        Process mkfifo = new ProcessBuilder("mkfifo", file.getPath()).start();
        assertTrue(mkfifo.waitFor(5, TimeUnit.SECONDS) && mkfifo.exitValue() == 0);
        return file;
    }

    /**
     * Runs a step that blocks on a pipe on a daemon thread, and fails if it takes over 10 s.
     */
    private static <T> T within10s(Callable<T> step) throws Exception {
        // The thread is a daemon so a step stuck on a pipe can't keep the test JVM alive; get
        // throws TimeoutException after 10 s.
        FutureTask<T> task = new FutureTask<>(step);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Reads the pipe to its end and closes it, failing after 10 s.
     */
    private static void drain(InputStream in) throws Exception {
        within10s(() -> {
            try (InputStream pipe = in) {
                while (pipe.read(new byte[4096]) != -1) {
                    // the app's end writes until it closes
                }
            }
            return null;
        });
    }

    private long count(String action) {
        // Counts every collected broadcast with exactly this action since the list was last
        // cleared.
        return this.host.broadcasts.stream().filter(b -> b.getAction().equals(action)).count();
    }

    private AudioCacheMap read(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(this.host.app, name, new CancelSignal());
        return map;
    }

    @Test
    public void setCurrentFileLoadsItLoadCacheReloadsItAndAMissingFileIsAnError() throws Exception {
        // Seeds file one; loading it through setCurrentFile broadcasts LOADED with its FILENAME.
        seed("one", "k1", "/p1");
        AudioCacheService svc = start();
        svc.setCurrentFile("one");
        assertEquals("one", this.host.await(B + "LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(svc.isCached("k1"));

        // The file on disk now holds only k2, yet k1 stays cached after LOAD_CACHE, so a reload
        // adds to the map in memory rather than replacing it.
        seed("one", "k2", "/p2");
        this.host.broadcasts.clear();
        this.host.start(action("LOAD_CACHE"));
        assertEquals("one", this.host.await(B + "LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(svc.isCached("k2"));
        assertTrue(svc.isCached("k1"));

        this.host.broadcasts.clear();
        // A file that doesn't exist ends in ERROR and sends no LOADED.
        svc.setCurrentFile("missing");
        this.host.await(B + "ERROR");
        assertNull(this.host.last(B + "LOADED"));
    }

    @Test
    public void downloadFetchesIntoTheCacheDirectoryWithAProgressNotification() throws Exception {
        AudioCacheService svc = start();
        String url = url("a.mp3");
        this.host.start(action("DOWNLOAD").putExtra(E + "FROM_URI", url));
        NotificationManager nm = (NotificationManager) this.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the progress notification shows exactly CHUNK, the bytes the server sends
        // before gate opens; the maximum is the full BODY length.
        this.host.runUntil(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == CHUNK;
        });
        assertEquals(BODY.length, shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        this.gate.countDown();
        // After gate opens the file lands in the cache directory at full length, and DOWNLOADING
        // had already named the same path.
        String path = this.host.await(B + "DOWNLOADED").getStringExtra(E + "TO_PATH");
        assertEquals(svc.getCacheDirectory(), new File(path).getParent());
        assertEquals(BODY.length, new File(path).length());
        assertTrue(svc.isCached(url));
        assertEquals(path, this.host.last(B + "DOWNLOADING").getStringExtra(E + "TO_PATH"));
        assertEquals("DOWNLOADED", this.host.last(B + "STATUS_CHANGE").getStringExtra(E + "STATUS"));

        // A second download of a cached URL still returns true, but sends ALREADY_IN_CACHE with
        // the stored path and leaves no download notification.
        assertTrue(svc.download(url));
        assertEquals(path, this.host.await(B + "ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        // OVERWRITE fetches the cached URI again; the server now serves other bytes.
        Arrays.fill(BODY, (byte) 'n');
        this.host.broadcasts.clear();
        // gate is already open, so this request is served whole; the two recorded requests show
        // that the cached download fetched nothing.
        this.host.start(action("DOWNLOAD").putExtra(E + "FROM_URI", url).putExtra(E + "OVERWRITE", true));
        this.host.await(B + "DOWNLOADED");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("/a.mp3", "/a.mp3"), this.requests);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        ConnectivityManager cm = (ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network marked disconnected, startDownload returns false, tracks
        // nothing, starts no service, posts no notification and sends no request.
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        String offline = url("b.mp3");
        assertFalse(svc.startDownload(offline, false, false, null));
        assertFalse(svc.isTracked(offline));
        assertNull(shadowOf(this.host.app).peekNextStartedService());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertEquals(Arrays.asList("/a.mp3", "/a.mp3"), this.requests);
    }

    @Test
    public void cancelDownloadCancelsARunningDownload() throws Exception {
        AudioCacheService svc = start();
        String url = url("c.mp3");
        // gate stays closed, so the download waits in DOWNLOADING until the cancel.
        svc.download(url);
        this.host.await(B + "DOWNLOADING");
        assertEquals(CacheItem.Status.DOWNLOADING, svc.getItem(url).status);
        svc.cancelDownload(url);
        // Waits for a broadcast whose FILE extra is this URL and whose STATUS is CANCELLED.
        this.host.runUntil(() -> this.host.broadcasts.stream().anyMatch(change -> url.equals(change.getStringExtra(E + "FILE"))
                && "CANCELLED".equals(change.getStringExtra(E + "STATUS"))));
        assertFalse(svc.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService svc = start();
        File file = new File(svc.getCacheDirectory(), "d.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        seed("four", "k", file.getPath());
        svc.setCurrentFile("four");
        this.host.await(B + "LOADED");

        // DELETE takes the key in FROM_URI, removes the file from disk and reports its path in
        // TO_PATH.
        this.host.start(action("DELETE").putExtra(E + "FROM_URI", "k"));
        assertEquals(file.getPath(), this.host.await(B + "DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(svc.isCached("k"));
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        AudioCacheService svc = start();
        // setItemStatus changes the map, so the first SAVE_CACHE writes it to five.
        svc.setItemStatus("k1", CacheItem.Status.QUEUED);
        this.host.start(action("SAVE_CACHE").putExtra(E + "FILENAME", "five"));
        assertEquals("five", this.host.await(B + "SAVED").getStringExtra(E + "FILENAME"));
        assertTrue(read("five").isTracked("k1"));

        // Deleting the file shows whether a later save writes it again.
        this.host.app.deleteFile("five");
        this.host.broadcasts.clear();
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(E + "FILENAME", "five").putExtra(E + "ONLY_IF_CHANGED", true);
        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no other service and no
        // file appears.
        this.host.start(onlyIfChanged);
        assertNull(shadowOf(this.host.app).peekNextStartedService());
        assertFalse(this.host.app.getFileStreamPath("five").exists());

        // The pause gives the next change a later system time than the save just made.
        Thread.sleep(5);
        svc.setItemStatus("k2", CacheItem.Status.QUEUED);
        this.host.start(onlyIfChanged);
        this.host.await(B + "SAVED");
        assertTrue(read("five").isTracked("k2"));

        // A change made while a save runs is not in that save, so the cache stays changed.
        File pipe = pipe("five.tmp");
        this.host.start(action("SAVE_CACHE").putExtra(E + "FILENAME", "five"));
        // Runs started services until none is queued, so the save is under way before the pipe is
        // opened.
        this.host.runUntil(() -> shadowOf(this.host.app).peekNextStartedService() == null);
        InputStream in = within10s(() -> new FileInputStream(pipe));
        Thread.sleep(5);
        svc.setItemStatus("k3", CacheItem.Status.QUEUED);
        drain(in);
        this.host.broadcasts.clear();
        this.host.await(B + "SAVED");
        // ONLY_IF_CHANGED now starts a save, and that save writes k3.
        this.host.start(onlyIfChanged);
        assertNotNull(shadowOf(this.host.app).peekNextStartedService());
        this.host.broadcasts.clear();
        this.host.await(B + "SAVED");
        assertTrue(read("five").isTracked("k3"));
    }

    /**
     * Two saves started together keep the saver in the foreground until both are done. A CANCEL
     * that reaches the worker sends nothing, and a request with no extras is an ERROR. A CANCEL
     * during a save, with the saver then destroyed as Android does, ends in CANCELLED. The map's
     * file is larger than a pipe holds, so each save waits in its write until the test reads.
     */
    @Test
    public void theSaverStaysForegroundForQueuedSavesAndReportsACancelDuringASave() throws Exception {
        // 2 << 20 is 2,097,152, the number of x characters in the path.
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("k", "/" + "x".repeat(2 << 20));
        File first = pipe("s1.tmp");
        File second = pipe("s2.tmp");
        File third = pipe("s3.tmp");
        for (String name : Arrays.asList("s1", "s2", "s3")) {
            AudioCacheService.registerCache(name, map);
        }
        Intent save = new Intent(this.host.app, AudioCacheSaver.class);
        AudioCacheSaver saver = this.host.start(new Intent(save).putExtra(E + "FILENAME", "s1"));
        this.host.start(new Intent(save).putExtra(E + "FILENAME", "s2"));
        // The first pipe is drained before the second is opened, so the saver is checked while one
        // save is done and one is still pending.
        drain(within10s(() -> new FileInputStream(first)));
        InputStream in = within10s(() -> new FileInputStream(second));
        assertFalse(shadowOf(saver).isForegroundStopped());
        drain(in);
        // Only once both SAVED broadcasts are in is the foreground expected to have stopped.
        this.host.runUntil(() -> count(S + "broadcast.SAVED") == 2 && shadowOf(saver).isForegroundStopped());

        Intent cancel = new Intent(S + "action.CANCEL", null, this.host.app, AudioCacheSaver.class);
        this.host.start(cancel);
        this.host.start(save);
        this.host.await(S + "broadcast.ERROR");
        // Exactly one ERROR, for the request with no FILENAME.
        assertEquals(1, count(S + "broadcast.ERROR"));

        this.host.start(new Intent(save).putExtra(E + "FILENAME", "s3"));
        in = within10s(() -> new FileInputStream(third));
        this.host.start(new Intent(cancel).putExtra(E + "FILENAME", "s3"));
        // Destroyed while s3's save is still stuck in its write.
        this.host.destroy(AudioCacheSaver.class);
        drain(in);
        assertEquals("s3", this.host.await(S + "broadcast.CANCELLED").getStringExtra(E + "FILENAME"));
        // The cancelled save leaves no file named s3.
        assertFalse(this.host.app.getFileStreamPath("s3").exists());
    }

    /**
     * A CANCEL while the updater reads the cache file, or while it writes it, with the updater
     * then destroyed as Android does, ends in CANCELLED and saves nothing. The second file is
     * larger than a pipe holds, so its save waits in the write until the test reads.
     */
    @Test
    public void theUpdaterReportsACancelDuringItsLoadOrItsSave() throws Exception {
        // u1 as a pipe holds the updater's load until the test writes into it.
        File loading = pipe("u1");
        seed("u2", "big", "/" + "x".repeat(2 << 20));
        File saving = pipe("u2.tmp");
        Intent update = new Intent(U + "action.SET_DOWNLOADED", null, this.host.app, AudioCacheUpdater.class)
                .putExtra(E + "KEY", "k").putExtra(E + "PATH", "/p");
        Intent cancel = new Intent(U + "action.CANCEL", null, this.host.app, AudioCacheUpdater.class);

        this.host.start(new Intent(update).putExtra(E + "AUDIO_CACHE_FILENAME", "u1"));
        // Opening the write end lets the updater's open return; its read then waits for data.
        OutputStream out = within10s(() -> new FileOutputStream(loading));
        this.host.start(cancel);
        this.host.destroy(AudioCacheUpdater.class);
        // The cancel and destroy come first, then the empty JSON array ends the read.
        out.write("[]".getBytes("UTF-8"));
        out.close();
        // Waits for either ending, then requires that it was not SAVED.
        this.host.runUntil(() -> this.host.last(U + "broadcast.CANCELLED") != null || this.host.last(U + "broadcast.SAVED") != null);
        assertNull(this.host.last(U + "broadcast.SAVED"));

        this.host.broadcasts.clear();
        this.host.start(new Intent(update).putExtra(E + "AUDIO_CACHE_FILENAME", "u2"));
        InputStream in = within10s(() -> new FileInputStream(saving));
        this.host.start(cancel);
        this.host.destroy(AudioCacheUpdater.class);
        drain(in);
        this.host.await(U + "broadcast.CANCELLED");
        // u2 on disk still lacks k, so the cancelled update changed nothing.
        assertFalse(read("u2").isTracked("k"));
    }

    @Test
    public void loadAndMergeJoinsTheOtherFileOnce() throws Exception {
        seed("six", "a", "/a");
        seed("other", "b", "/b");
        AudioCacheService svc = start();
        svc.setCurrentFile("six");
        this.host.await(B + "LOADED");
        this.host.broadcasts.clear();

        // Merges other into the current map and broadcasts LOADED with FILENAME other; both
        // entries are then cached.
        svc.loadAndMerge("other");
        assertEquals("other", this.host.await(B + "LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(svc.isCached("a"));
        assertTrue(svc.isCached("b"));
        File other = this.host.app.getFileStreamPath("other");
        // The merged file is then deleted, and the preference notfound_other in the
        // AudioCacheService shared preferences is set.
        this.host.runUntil(() -> !other.exists());
        assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));

        seed("other", "c", "/c");
        // Even with other written again, a second loadAndMerge starts no service.
        svc.loadAndMerge("other");
        assertNull(shadowOf(this.host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        seed("seven", "x", "/x");
        seed("eight", "y", "/y");
        AudioCacheService svc = start();
        svc.setCurrentFile("seven");
        this.host.await(B + "LOADED");
        String url = url("e.mp3");
        // The download for seven is held at gate.
        svc.download(url);
        this.host.await(B + "DOWNLOADING");

        // Switching to eight first saves seven while the download is still held.
        svc.setCurrentFile("eight");
        assertEquals("seven", this.host.await(B + "SAVED").getStringExtra(E + "FILENAME"));
        this.gate.countDown();
        assertEquals(url, this.host.await(B + "DOWNLOADED").getStringExtra(E + "FROM_URI"));
        // Once done, the download is recorded in seven's file as DOWNLOADED next to x, and the
        // current map for eight doesn't track it.
        AudioCacheMap seven = read("seven");
        assertTrue(seven.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, seven.getStatus(url));
        assertTrue(seven.isCached("x"));
        assertFalse(svc.isTracked(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientReadsAndSetsItemsAndHearsStatusChanges() throws Exception {
        // The path lies in a fresh map's directory, which is the service's cache directory.
        String path = new File(new AudioCacheMap().getDirectory(), "song.mp3").getPath();
        seed("bound", "k", path);
        this.bound = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose getService is this very service instance.
        AudioCacheService svc = ((ServiceBinder<AudioCacheService>) this.bound.get()
                .onBind(new Intent(this.host.app, AudioCacheService.class))).getService();
        assertSame(this.bound.get(), svc);
        svc.setCurrentFile("bound");
        this.host.await(B + "LOADED");
        assertTrue(svc.isTracked("k"));
        assertTrue(svc.isCached("k"));
        assertEquals(path, svc.getFilePath("k"));
        // getFileName gives the last part of the path.
        assertEquals("song.mp3", svc.getFileName("k"));
        assertEquals(new File(path).getParent(), svc.getCacheDirectory());

        List<String> heard = new ArrayList<>();
        svc.setCacheStatusListener((name, status) -> heard.add(name + ":" + status));
        svc.setItemStatus("n", CacheItem.Status.QUEUED);
        svc.setItemProgressStatus("n", 40, CacheItem.Status.DOWNLOADING);
        svc.setItemProgress("n", 60);
        svc.setItemFlag("n", true);
        assertEquals(60, svc.getItem("n").progress);
        assertEquals(CacheItem.Status.DOWNLOADING, svc.getItem("n").status);
        assertTrue(svc.isCached("n"));
        assertFalse(svc.isTracked("none"));
        // Only setItemStatus and setItemProgressStatus reach the listener; setItemProgress and
        // setItemFlag report nothing, and after setItemFlag n counts as cached.
        assertEquals(Arrays.asList("n:QUEUED", "n:DOWNLOADING"), heard);
    }
}
