/*
 * A mutable record shared by reference between AudioCacheMap and its callers; a new item is READY,
 * not cached, with path "" and size 0.
 */
package com.valrelio.roro;

/**
 * One cached URL: where its file lies, whether the file is complete, and its download state.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public boolean cached;
    public String path = "";
    public int size;
    public int progress;

    /**
     * Returns a new instance on every call, so no caller can change a shared default.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
