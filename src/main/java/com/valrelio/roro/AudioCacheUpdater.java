/*
 * Handles one SET_DOWNLOADED request at a time on the worker thread. It finds the map, updates the
 * item, saves the file, and reports through a single broadcast whose action is chosen last. A
 * registered map is changed in place, so AudioCacheService sees the new state even before the save
 * finishes.
 */
package com.valrelio.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file read) and saves that file. Answers SAVED with the request's extras, else
 * ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {

        super( AudioCacheUpdater.class.getSimpleName() );
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {

        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        // Any other action is dropped without a broadcast.
        if (null == intent ||
            ! "com.valrelio.roro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.valrelio.roro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valrelio.roro.extra.KEY");
        String path = intent.getStringExtra("com.valrelio.roro.extra.PATH");

        // Starts as ERROR with only KEY; the action is swapped on success or cancel, so an
        // IOException from load or save leaves this ERROR reply.
        Intent bcast = new Intent("com.valrelio.roro.AudioCacheUpdater.broadcast.ERROR");
        bcast.putExtra("com.valrelio.roro.extra.KEY", key);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A map read from the file here is not registered, so the change reaches only the
            // saved file.
            if (cache == null)
                cache = AudioCacheMap.load(this, filename);

            if (cancelled) {
                bcast.setAction("com.valrelio.roro.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                // The cached flag and path are set before the status, so a listener called by
                // setStatus already sees both; a map read from the file has no listener.
                cache.setCached(key, true);
                cache.setPath(key, path);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.save(this, filename);

                bcast.setAction("com.valrelio.roro.AudioCacheUpdater.broadcast.SAVED");
                // Copies every request extra, KEY and PATH included, into the reply.
                bcast.putExtras(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(bcast);
    }
}
