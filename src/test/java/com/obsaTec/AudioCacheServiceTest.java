package com.obsaTec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String B = "com.obsaTec.AudioCache.broadcast.";
    private static final String E = "com.obsaTec.extra.";
    // The server sends one progress chunk of the downloader, then holds the rest until the gate opens.
    private static final int CHUNK = 2 * 1024 * 1024;
    private static final byte[] BODY = new byte[CHUNK + 100];

    private final AppHost host = new AppHost().listen(B + "LOADED", B + "ERROR", B + "DOWNLOADING",
            B + "STATUS_CHANGE", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED", B + "SAVED", B + "CANCELLED");
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private AudioCacheService service;
    private ServiceController<AudioCacheService> bound;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(BODY, (byte) 0);
        // The registry is static, so it outlives a test within the sandbox.
        for (String name : Arrays.asList("one", "four", "five", "six", "other", "seven", "eight", "bound")) {
            AudioCacheService.registerCache(name, null);
        }
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(this.pool);
        this.server.createContext("/", exchange -> {
            this.requests.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, CHUNK);
                out.flush();
                this.gate.await(10, TimeUnit.SECONDS);
                out.write(BODY, CHUNK, BODY.length - CHUNK);
            } catch (InterruptedException e) {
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
            this.bound.destroy();
        }
        this.gate.countDown();
        this.server.stop(0);
        this.pool.shutdownNow();
    }

    private Intent action(String name) {
        return new Intent(this.host.app, AudioCacheService.class).setAction("com.obsaTec.AudioCache.action." + name);
    }

    private AudioCacheService start() {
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
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath(key, path);
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(this.host.app, name, new CancelSignal());
    }

    private AudioCacheMap read(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(this.host.app, name, new CancelSignal());
        return map;
    }

    @Test
    public void setCurrentFileLoadsItLoadCacheReloadsItAndAMissingFileIsAnError() throws Exception {
        seed("one", "k1", "/p1");
        AudioCacheService svc = start();
        svc.setCurrentFile("one");
        assertEquals("one", this.host.await(B + "LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(svc.isCached("k1"));

        seed("one", "k2", "/p2");
        this.host.broadcasts.clear();
        this.host.start(action("LOAD_CACHE"));
        assertEquals("one", this.host.await(B + "LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(svc.isCached("k2"));
        assertTrue(svc.isCached("k1"));

        this.host.broadcasts.clear();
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
        this.host.runUntil(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == CHUNK;
        });
        assertEquals(BODY.length, shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        this.gate.countDown();
        String path = this.host.await(B + "DOWNLOADED").getStringExtra(E + "TO_PATH");
        assertEquals(svc.getCacheDirectory(), new File(path).getParent());
        assertEquals(BODY.length, new File(path).length());
        assertTrue(svc.isCached(url));
        assertEquals(path, this.host.last(B + "DOWNLOADING").getStringExtra(E + "TO_PATH"));
        assertEquals("DOWNLOADED", this.host.last(B + "STATUS_CHANGE").getStringExtra(E + "STATUS"));

        assertTrue(svc.download(url));
        assertEquals(path, this.host.await(B + "ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        // OVERWRITE fetches the cached URI again; the server now serves other bytes.
        Arrays.fill(BODY, (byte) 'n');
        this.host.broadcasts.clear();
        this.host.start(action("DOWNLOAD").putExtra(E + "FROM_URI", url).putExtra(E + "OVERWRITE", true));
        this.host.await(B + "DOWNLOADED");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("/a.mp3", "/a.mp3"), this.requests);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        ConnectivityManager cm = (ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        svc.download(url);
        this.host.await(B + "DOWNLOADING");
        assertEquals(CacheItem.Status.DOWNLOADING, svc.getItem(url).status);
        svc.cancelDownload(url);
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

        this.host.start(action("DELETE").putExtra(E + "FROM_URI", "k"));
        assertEquals(file.getPath(), this.host.await(B + "DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(svc.isCached("k"));
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        AudioCacheService svc = start();
        svc.setItemStatus("k1", CacheItem.Status.QUEUED);
        this.host.start(action("SAVE_CACHE").putExtra(E + "FILENAME", "five"));
        assertEquals("five", this.host.await(B + "SAVED").getStringExtra(E + "FILENAME"));
        assertTrue(read("five").isTracked("k1"));

        this.host.app.deleteFile("five");
        this.host.broadcasts.clear();
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(E + "FILENAME", "five").putExtra(E + "ONLY_IF_CHANGED", true);
        this.host.start(onlyIfChanged);
        assertNull(shadowOf(this.host.app).peekNextStartedService());
        assertFalse(this.host.app.getFileStreamPath("five").exists());

        Thread.sleep(5);
        svc.setItemStatus("k2", CacheItem.Status.QUEUED);
        this.host.start(onlyIfChanged);
        this.host.await(B + "SAVED");
        assertTrue(read("five").isTracked("k2"));
    }

    @Test
    public void loadAndMergeJoinsTheOtherFileOnce() throws Exception {
        seed("six", "a", "/a");
        seed("other", "b", "/b");
        AudioCacheService svc = start();
        svc.setCurrentFile("six");
        this.host.await(B + "LOADED");
        this.host.broadcasts.clear();

        svc.loadAndMerge("other");
        assertEquals("other", this.host.await(B + "LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(svc.isCached("a"));
        assertTrue(svc.isCached("b"));
        File other = this.host.app.getFileStreamPath("other");
        this.host.runUntil(() -> !other.exists());
        assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));

        seed("other", "c", "/c");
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
        svc.download(url);
        this.host.await(B + "DOWNLOADING");

        svc.setCurrentFile("eight");
        assertEquals("seven", this.host.await(B + "SAVED").getStringExtra(E + "FILENAME"));
        this.gate.countDown();
        assertEquals(url, this.host.await(B + "DOWNLOADED").getStringExtra(E + "FROM_URI"));
        AudioCacheMap seven = read("seven");
        assertTrue(seven.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, seven.getStatus(url));
        assertTrue(seven.isCached("x"));
        assertFalse(svc.isTracked(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientReadsAndSetsItemsAndHearsStatusChanges() throws Exception {
        String path = new File(new AudioCacheMap().getDirectory(), "song.mp3").getPath();
        seed("bound", "k", path);
        this.bound = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService svc = ((ServiceBinder<AudioCacheService>) this.bound.get()
                .onBind(new Intent(this.host.app, AudioCacheService.class))).getService();
        assertSame(this.bound.get(), svc);
        svc.setCurrentFile("bound");
        this.host.await(B + "LOADED");
        assertTrue(svc.isTracked("k"));
        assertTrue(svc.isCached("k"));
        assertEquals(path, svc.getFilePath("k"));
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
        assertEquals(Arrays.asList("n:QUEUED", "n:DOWNLOADING"), heard);
    }
}
