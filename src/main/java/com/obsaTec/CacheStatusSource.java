/*
 * AudioCacheMap calls this listener after a status change, outside its lock, with the entry's key
 * as filename.
 */
package com.obsaTec;

/**
 * Something that reports the status changes of its cache entries.
 */
public interface CacheStatusSource {

    interface CacheStatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    void setCacheStatusListener(CacheStatusListener listener);
}
