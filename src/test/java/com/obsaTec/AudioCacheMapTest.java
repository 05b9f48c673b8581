/*
 * Tests AudioCacheMap and the saver, loader and updater services that write, read and change its
 * file, under Robolectric. run starts one service through AppHost, waits for its first broadcast,
 * requires the same extra keys as the request and returns the action's last segment; item renders
 * an entry as path|flag|status|progress for comparison. The other tests call the map directly:
 * least-recently-used eviction with its delete callback, saves under a cancelled signal, merging,
 * the status listener and file naming.
 */
package com.obsaTec;

import static com.obsaTec.CacheItem.Status.DOWNLOADING;
import static com.obsaTec.CacheItem.Status.QUEUED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Extra naming the cache file for the saver and loader; the updater reads AUDIO_CACHE_FILENAME
     * instead.
     */
    private static final String FILENAME = "com.obsaTec.extra.FILENAME";
    private static final String SET_DOWNLOADED = "com.obsaTec.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final AppHost host = new AppHost();

    /**
     * Listens for all five result actions of each of the three services, whichever one a run
     * sends.
     */
    public AudioCacheMapTest() {
        for (String service : new String[] {"Saver", "Loader", "Updater"}) {
            for (String result : new String[] {"SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
                this.host.listen("com.obsaTec.AudioCache" + service + ".broadcast." + result);
            }
        }
    }

    /** Starts the service as Android would and returns the last word of its one result. */
    private String run(Class<?> service, String action, String... extras) throws Exception {
        Intent intent = new Intent(this.host.app, service).setAction(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Cleared first, so index 0 below is this run's first broadcast.
        this.host.broadcasts.clear();
        this.host.start(intent);
        this.host.runUntil(() -> !this.host.broadcasts.isEmpty());
        Intent result = this.host.broadcasts.get(0);
        // The result must carry back exactly the extra keys of the request.
        assertEquals(intent.getExtras().keySet(), result.getExtras().keySet());
        // An action ending in .broadcast.SAVED, for example, gives SAVED.
        return result.getAction().substring(result.getAction().lastIndexOf('.') + 1);
    }

    private AudioCacheMap load(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(this.host.app, filename, new CancelSignal());
        return map;
    }

    private static String item(AudioCacheMap map, String key) {
        CacheItem item = map.getItem(key);
        // Path /x/k.mp3, flag true, DOWNLOADING and 40, for example, give
        // "/x/k.mp3|true|DOWNLOADING|40".
        return item.path + "|" + item.flag + "|" + item.status + "|" + item.progress;
    }

    @Test
    public void saverWritesTheRegisteredMapAndAnswersErrorForBadNames() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("k", "/x/k.mp3");
        map.setFlag("k", true);
        map.setProgressStatus("k", 40, DOWNLOADING);
        // The saver writes whatever map is registered under the file name in AudioCacheService's
        // registry.
        AudioCacheService.registerCache("saved.json", map);
        assertEquals("SAVED", run(AudioCacheSaver.class, null, FILENAME, "saved.json"));
        assertEquals("/x/k.mp3|true|DOWNLOADING|40", item(load("saved.json"), "k"));

        // A name with no registered map, or an empty name, is an ERROR, and no file of that name
        // is made.
        assertEquals("ERROR", run(AudioCacheSaver.class, null, FILENAME, "unregistered.json"));
        assertFalse(this.host.app.getFileStreamPath("unregistered.json").exists());
        assertEquals("ERROR", run(AudioCacheSaver.class, null, FILENAME, ""));
    }

    @Test
    public void updaterRecordsDownloadIntoExistingAndNewFileAndRejectsMissingExtra() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setProgressStatus("a", 10, QUEUED);
        old.save(this.host.app, "existing.json", new CancelSignal());
        for (String name : new String[] {"existing.json", "new.json"}) {
            assertEquals("SAVED", run(AudioCacheUpdater.class, SET_DOWNLOADED,
                    "com.obsaTec.extra.AUDIO_CACHE_FILENAME", name,
                    "com.obsaTec.extra.KEY", "k", "com.obsaTec.extra.PATH", "/x/k.mp3"));
            // SET_DOWNLOADED gives the key its path, flag true, DOWNLOADED and progress 0, whether
            // the file existed before or not.
            assertEquals("/x/k.mp3|true|DOWNLOADED|0", item(load(name), "k"));
        }
        // The earlier entry a stays as it was; its blank first field is a path never set.
        assertEquals("|false|QUEUED|10", item(load("existing.json"), "a"));

        // A request without PATH is an ERROR and adds no entry.
        assertEquals("ERROR", run(AudioCacheUpdater.class, SET_DOWNLOADED,
                "com.obsaTec.extra.AUDIO_CACHE_FILENAME", "existing.json", "com.obsaTec.extra.KEY", "m"));
        assertFalse(load("existing.json").isTracked("m"));
    }

    @Test
    public void loaderReadsBackWhatTheSaverWroteAndReportsMissingFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("a", "/x/a.mp3");
        map.setFlag("a", true);
        map.setProgressStatus("b", 30, DOWNLOADING);
        AudioCacheService.registerCache("loaded.json", map);
        assertEquals("SAVED", run(AudioCacheSaver.class, null, FILENAME, "loaded.json"));
        // Unregistering here means getCache below can only give what the loader registered.
        AudioCacheService.registerCache("loaded.json", null);

        assertEquals("LOADED", run(AudioCacheLoader.class, null, FILENAME, "loaded.json"));
        AudioCacheMap back = AudioCacheService.getCache("loaded.json");
        // Read back, the entry with a path and flag shows READY with progress 0, while b keeps
        // DOWNLOADING and 30.
        assertEquals("/x/a.mp3|true|READY|0", item(back, "a"));
        assertEquals("|false|DOWNLOADING|30", item(back, "b"));

        assertEquals("FILE_NOT_FOUND", run(AudioCacheLoader.class, null, FILENAME, "missing.json"));
        // A missing file registers no map.
        assertNull(AudioCacheService.getCache("missing.json"));
    }

    @Test
    public void fullMapEvictsLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Holds at most 2 entries; the callback gets the evicted key, its path and whether the
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + "|" + path + "|" + ok));
        File a = File.createTempFile("aaa", ".mp3", this.host.app.getCacheDir());
        File b = File.createTempFile("bbb", ".mp3", this.host.app.getCacheDir());
        map.setFilePath("a", a.getPath());
        map.setFilePath("b", b.getPath());
        // Using a makes b the least recently used, so adding c as a third entry evicts b and
        // deletes its file.
        map.getItem("a");
        map.setStatus("c", QUEUED);

        assertEquals(List.of("b|" + b.getPath() + "|true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists() && map.isTracked("a") && map.isTracked("c"));
        assertFalse(map.isTracked("b"));
    }

    @Test
    public void cancelledSaveLeavesTheEarlierFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("a", "/x/a.mp3");
        map.save(this.host.app, "kept.json", new CancelSignal());
        // A signal cancelled before the call makes save write nothing, for an empty map and a
        // filled one alike, so the file still holds only a.
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        AudioCacheMap other = new AudioCacheMap();
        other.save(this.host.app, "kept.json", cancelled);
        other.setFilePath("b", "/x/b.mp3");
        other.save(this.host.app, "kept.json", cancelled);

        AudioCacheMap back = load("kept.json");
        assertTrue(back.isTracked("a"));
        assertFalse(back.isTracked("b"));
    }

    @Test
    public void mergeFromReplacesSameKeyEntries() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("a", "/old/a.mp3");
        map.setFilePath("b", "/old/b.mp3");
        AudioCacheMap other = new AudioCacheMap();
        other.setFilePath("a", "/new/a.mp3");
        other.setFilePath("c", "/new/c.mp3");
        // Entries from other replace those with the same key; keys only in this map stay and keys
        // only in other are added.
        map.mergeFrom(other);

        assertEquals("/new/a.mp3", map.getFilePath("a"));
        assertEquals("/old/b.mp3", map.getFilePath("b"));
        assertEquals("/new/c.mp3", map.getFilePath("c"));
    }

    @Test
    public void statusListenerHearsEachStatusSet() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap();
        // The listener gets key and status from both setStatus and setProgressStatus.
        map.statusListener = (key, status) -> heard.add(key + "|" + status);
        map.setStatus("a", QUEUED);
        map.setProgressStatus("a", 5, DOWNLOADING);
        assertEquals(List.of("a|QUEUED", "a|DOWNLOADING"), heard);
    }

    @Test
    public void createFileNameKeepsExtensionAndIsOnePerKey() {
        // The name for a URL keeps its extension despite the query, lies in the map's directory,
        // is the same for the same URL and differs for another.
        String name = new AudioCacheMap().createFileName("http://h/p/song.mp3?x=1");
        AudioCacheMap map = new AudioCacheMap();
        assertTrue(name.endsWith(".mp3"));
        assertEquals(map.getDirectory(), new File(name).getParent());
        assertEquals(name, map.createFileName("http://h/p/song.mp3?x=1"));
        assertNotEquals(name, map.createFileName("http://h/p/other.mp3"));
    }
}
