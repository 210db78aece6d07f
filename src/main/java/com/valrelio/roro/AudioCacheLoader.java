/*
 * Runs on the IntentService worker thread, one request at a time. It loads the file and checks
 * whether the service was destroyed meanwhile; only then does it hand the map to
 * AudioCacheService. The requester learns the outcome solely through the broadcast.
 */
package com.valrelio.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under that
 * name, then answers LOADED; else FILE_NOT_FOUND, ERROR or CANCELLED. Each reply carries FILENAME
 * and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {

        super( AudioCacheLoader.class.getSimpleName() );
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        if (null == intent)
            return;

        String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");

        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            // A map read while the service was being destroyed is dropped rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // The result names the action, e.g. "com.valrelio.roro.AudioCacheLoader.broadcast.LOADED".
        Intent bcast = new Intent("com.valrelio.roro.AudioCacheLoader.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.valrelio.roro.extra.FILENAME", filename);
        // When the request has no such extra, false is sent.
        bcast.putExtra("com.valrelio.roro.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.valrelio.roro.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(bcast);
    }
}
