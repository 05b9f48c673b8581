/*
 * A plain mutable record that AudioCacheMap creates on first write. save and load persist each
 * field and store status by its constant name, so renaming a constant makes older files fail to
 * load.
 */
package com.obsaTec;

/**
 * One entry of an AudioCacheMap: the cached file's path, its flag (the file is there), its status
 * and its download progress.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean flag;
    public Status status = Status.READY;
    public int progress;

    /**
     * A new entry each call, so a caller changing it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
