/*
 * Keeps one CacheItem per URL in an access-ordered LinkedHashMap guarded by the map's own monitor:
 * reads and writes are synchronized, while listener calls happen outside the lock. Inserting a new
 * URL through obtain may evict the least recently used item and delete its file. save and load
 * turn the map into JSON and back, but only the URL, path and cached flag survive; after a load,
 * status, size and progress start at their defaults.
 */
package com.valrelio.roro;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items by URL, at most maxSize of them. Past that size the least recently used item
 * goes: its file is deleted and deleteCallback is told. A cache file is the app's private file
 * holding a JSON array with each item's URL, path and cached flag.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With maxSize 0 every item put into it is evicted right after insertion, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read into a local once before use, so a listener set to null by another
     * thread between the check and the call is never called.
     */
    volatile AudioCacheController.ItemStatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int maxSize;
    /**
     * Access order (true) moves an entry to the end on get or put, so the eldest entry is the
     * least recently used. Example with maxSize 2: put a, put b, get a, put c gives size 3, and b
     * is evicted. The eviction runs inside put, so it holds the caller's lock, and its delete
     * callback runs there too.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize)
                return false;
            String path = eldest.getValue().path;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already missing counts as a successful delete; the callback is
                // told only for items that have a path.
                boolean success = !file.exists() || file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null)
                    callback.onDeleted(eldest.getKey(), path, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers hold the lock. A new key is inserted, which may evict the least recently used item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void tellStatus(String key, CacheItem.CacheStatus status) {
        AudioCacheController.ItemStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * containsKey does not change the access order, unlike getItem or isCached.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh CacheItem that is not stored, so changing it has no effect
        // on the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Gives "" for an unknown key.
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * The name of the item's file within its folder, or "" when it has no path.
     */
    public synchronized String getFilename(String key) {
        String path = getPath(key);
        // E.g. "/x/audio/abc" gives "abc".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A path in getDirectory() that is the same for the same URL and differs for another.
     */
    public String createPath(String key) {
        // nameUUIDFromBytes makes a name-based UUID from the URL's UTF-8 bytes, so the same URL
        // always maps to the same file name; no item is created or changed.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getAbsolutePath();
    }

    /**
     * The folder for downloaded audio, the app's cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.valrelio.roro/cache/audio").getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // The status is stored under the lock, but the listener is called after the lock is
        // released, so listener code never runs while holding this map's monitor.
        synchronized (this) {
            obtain(key).status = status;
        }
        tellStatus(key, status);
    }

    public void setStatusWithSize(String key, int total, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = total;
            item.status = status;
        }
        tellStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Adds the other map's items. For a URL in both, the other map's item replaces this one only
     * when it is cached and this one is not.
     */
    public void merge(AudioCacheMap other) {
        // The other map's items are copied under its own lock first, and this map is locked only
        // afterwards. The two monitors are never held together, so two maps merging into each
        // other cannot deadlock. The CacheItem objects are shared, not copied, and the puts here
        // may evict this map's least recently used items.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // E.g. if a URL is uncached here and cached there, the other item replaces this
                // one; if both are uncached, this map's item stays.
                if (mine == null || (!mine.cached && entry.getValue().cached))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items, least recently used first, to the app's private file of that name.
     */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock and written after the lock is released; iterating
            // entrySet does not change the access order. Each element looks like
            // {"url":…,"path":…,"cached":true}.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    JSONObject object = new JSONObject();
                    object.put("url", entry.getKey());
                    object.put("path", entry.getValue().path);
                    object.put("cached", entry.getValue().cached);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's previous contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the app's private file of that name into a new map of the default size. A missing
     * file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
        }
        // The map gets no delete callback. If the file lists more URLs than this size, the
        // earliest ones are evicted while reading, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A missing "url" makes getString throw, which ends up as an IOException; a
                // missing path reads as "" and a missing cached flag as false.
                CacheItem item = map.obtain(object.getString("url"));
                item.path = object.optString("path");
                item.cached = object.optBoolean("cached");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
