/*
 * Bound clients use this interface to read and change cached items by key; status changes reach
 * them through ItemStatusListener.
 */
package com.valrelio.roro;

/**
 * What a bound client may read and change in the audio cache.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap calls this after setStatus or setStatusWithSize stores the new status, outside
     * the map's lock.
     */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFilename(String key);

    boolean requestDownload(String key);

    boolean deleteCache(String key);

    void updateItemStatus(String key, CacheItem.CacheStatus status);

    void setItemStatusWithProgress(String key, int total, CacheItem.CacheStatus status);

    void setItemProgress(String key, int progress);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    String getCurrentCachePath();

    void setItemCached(String key, boolean cached);
}
