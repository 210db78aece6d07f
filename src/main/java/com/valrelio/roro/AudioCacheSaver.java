/*
 * Looks up the map registered under FILENAME and writes it with AudioCacheMap.save on the worker
 * thread. The service runs in the foreground from onCreate on. The outcome goes back only as a
 * local broadcast; no exception reaches the caller.
 */
package com.valrelio.roro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, and answers
 * SAVED, ERROR or CANCELLED with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {

        super( AudioCacheSaver.class.getSimpleName() );
    }

    /**
     * The notification a service started with startForegroundService shows while it works, on the
     * channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {

        // setOnlyAlertOnce keeps later updates of this notification from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .build();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // A service started with startForegroundService must call startForeground soon after it
        // starts, or the system stops the app, so this runs in onCreate before any intent is
        // handled.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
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
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        // ERROR stays when no map is registered under FILENAME or when save throws.
        String result = "ERROR";
        // Checked only before saving; a destroy during the save does not change the result.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent bcast = new Intent("com.valrelio.roro.AudioCacheSaver.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.valrelio.roro.extra.FILENAME", filename);
        broadcaster.sendBroadcast(bcast);
    }
}
