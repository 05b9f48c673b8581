/*
 * Entries live in an access-ordered LinkedHashMap, so getItem, isCached and the setters move a key
 * to the most recent end, while isTracked does not. Every write goes through entry and put, which
 * create missing keys and evict past size; the status setters notify statusListener only after
 * leaving the lock. save snapshots the entries under the lock and writes JSON outside it. load
 * parses JSON and puts each entry under the lock one at a time, and mergeFrom copies another map's
 * entries the same way.
 */
package com.obsaTec;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Maps an audio URI (the key) to its cached file. The map keeps at most size entries: one more
 * evicts the least recently used entry and deletes its file. The service calls it on the main
 * thread while the saver reads it on a worker thread, hence the synchronized methods.
 */
public class AudioCacheMap {

    /**
     * Hears each file that eviction tried to delete, with whether File.delete succeeded. It runs
     * on the thread that caused the eviction, while that thread holds the map's lock.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean successful);
    }

    /**
     * The empty map a service holds until onCreate replaces it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Each field is read once into a local before use, so another thread clearing it can't cause a
     * call on null.
     */
    public volatile CacheStatusSource.CacheStatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * For example, with size 2 holding A and B, reading A and then adding C evicts B, the least
     * recently used.
     */
    private final int size;
    // Access order: the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * containsKey doesn't count as an access, so this check leaves the order unchanged.
     */
    public synchronized boolean isTracked(String key) {
        return this.items.containsKey(key);
    }

    /**
     * A get counts as an access, so checking a tracked key makes it the most recently used.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // An untracked key gets a fresh item, READY with an empty path, which is not added to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * The file's name without its folder, or "" when the key has no file.
     */
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).path = path;
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).flag = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * The listener is called after the lock is released, so it runs without holding the map.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Progress and status change under one lock, so no reader sees one without the other, and a
     * single notification follows.
     */
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        CacheStatusSource.CacheStatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The entry of the key, made when the key is untracked. Call it holding the lock.
     */
    private CacheItem entry(String key) {
        // Creating an entry in a full map evicts the eldest one, deleting its file.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Puts an entry and evicts the least recently used ones past size, deleting their files. Call
     * it holding the lock.
     */
    private void put(String key, CacheItem item) {
        // Putting an existing key replaces its item and moves it to the end without growing the
        // map, so nothing is evicted.
        this.items.put(key, item);
        // The iterator starts at the eldest entry. With size 2 holding A then B, adding C removes
        // A, and A's file is deleted if its path names an existing file.
        Iterator<Map.Entry<String, CacheItem>> eldest = this.items.entrySet().iterator();
        while (this.items.size() > this.size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            String path = entry.getValue().path;
            // Entries with no path, or whose file is already gone, are dropped without a callback.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DeleteCallback callback = this.deleteCallback;
                    if (callback != null) {
                        callback.onDelete(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }

    /**
     * The folder for cached audio, on external storage since the map has no Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A file in getDirectory named after the key, the same for the same key, with the key's
     * extension: "http://host/a/b.mp3?x=1" gives a name ending in ".mp3".
     */
    public String createFileName(String key) {
        // nameUUIDFromBytes derives a name-based UUID from the key's bytes, so the same key always
        // yields the same name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String last = key.replaceAll("[?#].*$", "");
        last = last.substring(last.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        // With no dot, or only a trailing one as in "b.", no extension is added and the name is
        // the bare UUID.
        if (dot >= 0 && dot < last.length() - 1) {
            name += last.substring(dot);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in each entry of other, replacing an entry under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // other's lock is taken alone and released before this map's lock, so the two locks are
        // never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Items are shared, not copied, so both maps then hold the same CacheItem objects.
                // The incoming entries can also evict this map's eldest ones.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries to the app's private file, as JSON, least recently used first. The text
     * goes to a temporary file that replaces the old one only when complete, so a cancelled save
     * leaves the earlier file as it was.
     */
    public void save(Context context, String filename, Cancellable task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // The JSON is built from this snapshot, outside the lock, so other threads can use the
            // map meanwhile.
            entries = new ArrayList<>(this.items.entrySet());
        }
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task.isCancelled()) {
                    // A cancel here returns before any file is touched.
                    return;
                }
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("flag", item.flag)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String tempName = filename + ".tmp";
        try (FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A cancel that arrives during the write still discards the new text.
        if (task.isCancelled()) {
            context.deleteFile(tempName);
            return;
        }
        // renameTo reports failure by returning false instead of throwing, so the result is
        // checked and turned into an IOException.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Adds the entries of the app's private file; a missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename, Cancellable task) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is read into memory before parsing. A cancel while reading returns
            // with nothing added.
            while ((count = in.read(buffer)) > 0) {
                if (task.isCancelled()) {
                    return;
                }
                text.write(buffer, 0, count);
            }
        }
        try {
            JSONArray array = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                // A cancel during parsing keeps the entries already put, so a caller must check
                // isCancelled after load returns.
                if (task.isCancelled()) {
                    return;
                }
                // Every field is required. A missing one throws JSONException, and a status name
                // not in CacheItem.Status makes valueOf throw IllegalArgumentException; both
                // surface as IOException.
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.flag = object.getBoolean("flag");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                // Each entry takes its own short lock, so readers may see a partly loaded map.
                // Putting in file order, eldest first as save wrote it, rebuilds the saved
                // recency, and a repeated key replaces the earlier one.
                synchronized (this) {
                    put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
