/*
 * Tracks which audio URLs have been downloaded into a local cache directory, starts downloads
 * through FileDownloader, and has AudioCacheSaver and AudioCacheLoader write and read the cache
 * map. It re-sends their results as local broadcasts under AudioCache actions. Requests arrive as
 * onStartCommand intents or through the bound AudioCacheController methods. Each download it
 * starts raises foregroundCount and adds its key to pendingUrls. Terminal broadcasts from the
 * downloader and updater receivers remove the key and lower the count; when the count reaches zero
 * the cache is saved if lastChangeTime is newer than lastSaveTime, and the foreground notification
 * is removed. A static filename-to-map registry is shared by every instance: maps are registered
 * before a save, and getCache reads it when a load result arrives.
 */
package com.valrelio.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Registry of cache maps keyed by cache filename, shared by all service instances and created
     * lazily in registerCache. ConcurrentHashMap rejects null values, which is why registerCache
     * removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;

    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file that currentCache belongs to, empty until selectCache sets it.
     * Downloader broadcasts whose AUDIO_CACHE_FILENAME extra equals this name are treated as
     * belonging to the current cache.
     */
    String currentFilename = "";

    /**
     * Time of the last status change, merge or load. saveIfChanged only saves while this is
     * strictly greater than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Keys of downloads this service is tracking. Every removal site sets the field back to null
     * once the set is empty, so null and empty mean the same thing to isDownloading.
     */
    private Set<String> pendingUrls;

    /**
     * Name of a load to run after the current save finishes; the saver receiver starts it and then
     * clears it.
     */
    private String pendingFilename = "";
    /**
     * Number of started downloads that have not yet had a terminal broadcast. Each decrement site
     * clamps the count at zero before saving and leaving foreground.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional second listener that receives every status change after the local broadcast is
     * sent; when null it is skipped.
     */
    private AudioCacheController.ItemStatusListener externalListener;

    /**
     * Handed to every AudioCacheMap this service owns. A delete outcome becomes either a DELETED
     * broadcast or an ERROR broadcast carrying a localized message with the file path.
     */
    AudioCacheMap.DeleteCallback deleteListener = (filename, path, success) -> {
        if (success)
            broadcastDeleted(filename, path);
        else broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * The field initializer does not attach statusListener. onCreate attaches it, and replaces
     * this map if it is null or the EMPTY sentinel.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to each cache map the service adopts. It stamps lastChangeTime so that the next
     * saveIfChanged writes the file. It then broadcasts STATUS_CHANGE with the enum name as STATUS
     * and the item key under the FILE extra.
     */
    private AudioCacheController.ItemStatusListener statusListener = (key, status) -> {

        lastChangeTime = System.currentTimeMillis();

        // Broadcast status change
        Intent intent = new Intent();
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.STATUS", status.name());
        intent.putExtra("com.valrelio.roro.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);

        if (externalListener != null)
            externalListener.onStatusChanged(key, status);
    };

    /**
     * Names of the cache files currently being saved and loaded, or empty when idle. They drop
     * repeated requests for the same file and filter out saver and loader results meant for other
     * files.
     */
    private String savingFile;
    private String loadingFile;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each call counts one download. Calling startForeground again with the same notification id
     * only replaces the shown notification.
     */
    private void showForegroundNotification(Notification notification) {

        foregroundCount++;
        
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valrelio.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.valrelio.roro.extra.KEY");

                // Broadcasts without a key are dropped before anything is counted.
                if (key == null || key.length() == 0)
                    return;

                String path = intent.getStringExtra("com.valrelio.roro.extra.PATH");

                // If it's been downloaded for autoplay
                if (intent.getBooleanExtra("com.valrelio.roro.extra.AUTOPLAY", false)) {

                    // Retrieve pending intent
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.valrelio.roro.extra.AUTOPLAY_INTENT");

                    if (pendingIntent != null) {
                        try {
                            // A cancelled autoplay intent is ignored, so the download is still
                            // treated as finished below.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // Only a tracked key lowers the count; an untracked key is just re-broadcast as
                // DOWNLOADED. Example: two downloads started gives a count of 2. The first SAVED
                // lowers it to 1 and nothing else happens. The second lowers it to 0, which saves
                // the cache if it changed and then removes the notification.
                if (isDownloading(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(key, path);
                    
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        // The save is started before stopForeground so the changed map is written
                        // while the service is still in foreground.
                        saveIfChanged();
                        
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(key, path);
            } else if ("com.valrelio.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valrelio.roro.extra.KEY");

                if (key == null || key.length() == 0)
                    return;

                // Untracked keys return here so that a result is not counted twice and does not
                // lower the count of another download.
                if (!isDownloading(key))
                    return;

                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }

                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    
                    saveIfChanged();

                    stopForeground(true);
                }
            } else if ("com.valrelio.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valrelio.roro.extra.KEY");

                if (key == null || key.length() == 0)
                    return;

                // Same tracking rule as CANCELLED: only keys still in pendingUrls lower the
                // foreground count.
                if (!isDownloading(key))
                    return;

                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }
                
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    
                    saveIfChanged();

                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts for every cache file. A broadcast is applied to
     * currentCache when it names the current cache file, or when its key already exists in
     * currentCache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Whether the broadcast belongs to the current cache file
            String cacheFilename = intent.getStringExtra("com.valrelio.roro.extra.AUDIO_CACHE_FILENAME");
            // A null or missing AUDIO_CACHE_FILENAME makes this false, so such broadcasts are
            // handled only for keys already in currentCache.
            boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);
            
            if ("com.valrelio.roro.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String key = intent.getStringExtra("com.valrelio.roro.extra.FROM_URI");
                if (key == null || key.length() == 0)
                    return;

                // DOWNLOADING marks the item and tracks the key but does not raise
                // foregroundCount; addPendingUrl uses a set, so a key already added by download is
                // not duplicated.
                if (!current && !currentCache.contains(key))
                    return;

                String path = intent.getStringExtra("com.valrelio.roro.extra.TO_PATH");

                currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                addPendingUrl(key);

                // Send a broadcast for anyone that cares (that it's downloading)
                broadcastDownloading(key, path);
            }
            // The action checks are separate ifs rather than else-ifs, but an intent has one
            // action, so at most one branch runs.
            if ("com.valrelio.roro.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String key = intent.getStringExtra("com.valrelio.roro.extra.FROM_URI");

                if (key == null || key.length() == 0)
                    return;

                // The current cache is updated whenever it knows the key, even when the download
                // belonged to another cache file.
                if (current || currentCache.contains(key)) {
                    String path = intent.getStringExtra("com.valrelio.roro.extra.TO_PATH");

                    currentCache.setCached(key, true);
                    currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    // If it's been downloaded for autoplay
                    if (intent.getBooleanExtra("com.valrelio.roro.extra.AUTOPLAY", false)) {

                        // Retrieve pending intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.valrelio.roro.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Equivalent to current || isDownloading(key). It must be computed before the
                    // key is removed from pendingUrls below, because after removal isDownloading
                    // would always be false.
                    boolean isPending = !(!current && !isDownloading(key));

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    // Send a specific broadcast; for any interested receivers (that it's *finished* downloading)
                    broadcastDownloaded(key, path);

                    // When the broadcast is for the current file but the key was not tracked, the
                    // count is still lowered; the clamp keeps it from going below zero.
                    if (isPending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // Downloads made for another cache file are handed to AudioCacheUpdater so that
                // file's stored map records the item. This happens even if currentCache also
                // contains the key, and only when the cache filename, key and path are all
                // non-empty.
                if (!current) {
                    String path = intent.getStringExtra("com.valrelio.roro.extra.TO_PATH");

                    if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
                        return;

                    // Launch internal service to update cache file
                    Intent updateintent = new Intent("com.valrelio.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                    // All of the downloader's extras are copied first, including any autoplay
                    // ones, and the filename, key and path are then set explicitly.
                    if (intent != null)
                        updateintent.putExtras(intent.getExtras());

                    updateintent.putExtra("com.valrelio.roro.extra.AUDIO_CACHE_FILENAME", cacheFilename);

                    updateintent.putExtra("com.valrelio.roro.extra.KEY", key);
                    updateintent.putExtra("com.valrelio.roro.extra.PATH", path);

                    // Started as a foreground service, which on Android O and later requires the
                    // updater to call startForeground soon after it starts.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateintent);
                }
            }
            // PROGRESS only refreshes the download notification; the item's status in the cache is
            // not changed here.
            if ("com.valrelio.roro.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String key = intent.getStringExtra("com.valrelio.roro.extra.FROM_URI");

                if (key == null || key.length() == 0)
                    return;

                if (!current && !currentCache.contains(key))
                    return;

                long progress = intent.getLongExtra("com.valrelio.roro.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.valrelio.roro.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.valrelio.roro.extra.TO_PATH");

                String displayName = "";
                if (path != null) {
                    // The display name is the text after the last '/', or failing that after the
                    // last '\\', else the whole path. Example: "/data/cache/a1.mp3" gives
                    // "a1.mp3". A null path leaves it empty.
                    int idx = path.lastIndexOf('/');

                    if (idx < 0) {
                        idx = path.lastIndexOf('\\');
                    }
                    if (idx >= 0) {
                        displayName = path.substring(idx + 1);
                    } else {
                        displayName = path;
                    }
                }

                Notification not = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                // Uses the same id as startForeground, so this replaces the content of the
                // foreground notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, not);
            }
            if ("com.valrelio.roro.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.valrelio.roro.extra.FROM_URI");

                if (key == null || key.length() == 0)
                    return;

                if (!current && !currentCache.contains(key))
                    return;
                        
                // The CANCELLED status is recorded for any known key, even one whose count is not
                // lowered below.
                currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                if (!(current || isDownloading(key)))
                    return;

                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }

                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }
            if ("com.valrelio.roro.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.valrelio.roro.extra.FROM_URI");

                if (key == null || key.length() == 0)
                    return;

                if (!current && !currentCache.contains(key))
                    return;

                // The ERROR status is recorded before the broadcast so that listeners reading the
                // item see the new status.
                currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.valrelio.roro.extra.ERROR_MESSAGE");

                // A downloader error message is forwarded in the FILE extra. Without a message,
                // broadcastError sends an empty FILE extra.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Broadcast error
                    Intent errorintent = new Intent();
                    errorintent.setAction("com.valrelio.roro.AudioCache.broadcast.ERROR");
                    errorintent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorintent.putExtra("com.valrelio.roro.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorintent);
                } else
                    broadcastError();

                // As with CANCELLED, only the current file or a tracked key lowers the count.
                if (!(current || isDownloading(key)))
                    return;

                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                }

                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    
                    saveIfChanged();

                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the name in savingFile. Every outcome clears
     * savingFile so a later save of the same file can start, and then runs any load deferred in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.valrelio.roro.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");

                if (filename == null || !filename.equals(savingFile))
                    return;

                // Marks the cache as clean. Example: a change at time 1000 followed by this save
                // at 1500 makes hasChangedSinceSave false until the next status change.
                lastSaveTime = System.currentTimeMillis();

                // Send a broadcast indicating to anyone that cares (that the cache file has been saved)
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.valrelio.roro.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.valrelio.roro.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                savingFile = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.valrelio.roro.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");

                if (filename == null || !filename.equals(savingFile))
                    return;

                broadcastCancelled(filename);

                savingFile = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.valrelio.roro.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");

                if (filename == null || !filename.equals(savingFile))
                    return;

                broadcastError();

                savingFile = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE the loaded file is folded into the
     * current cache. Otherwise the loaded map replaces the current one, but only for the current
     * file or the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.valrelio.roro.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;

                if (intent.getBooleanExtra("com.valrelio.roro.extra.MERGE_AND_DELETE", false)) {
                    // Import and delete cache
                    if (mergeCache(filename)) {

                        // Counter as a change for saving out
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is applied when it is for the current file or the file this
                    // service is loading; loads for any other name are ignored.
                    if (filename.equals(currentFilename) || filename.equals(loadingFile)) {
                        // loadingFile is cleared only after this call. If no map is registered
                        // under the name, the loadCache call inside selectCache sees the same name
                        // and returns without starting another load.
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // Counts the switch as a change, so the next saveIfChanged writes the
                        // newly selected cache.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }
            } else if ("com.valrelio.roro.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile))
                    return;

                broadcastCancelled(filename);

                loadingFile = "";
            } else if ("com.valrelio.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");

                if (intent.getBooleanExtra("com.valrelio.roro.extra.MERGE_AND_DELETE", false)) {
                    // A merge source that is missing is only recorded in preferences. No error is
                    // broadcast and loadingFile is left as it is.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            } else if ("com.valrelio.roro.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");

                // Loader errors for merge requests are ignored; only a failed plain load of
                // loadingFile is reported.
                if (!intent.getBooleanExtra("com.valrelio.roro.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Records a "notfound_" plus filename flag set to true in the private "AudioCacheService"
     * preferences. apply writes it asynchronously. Empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Skips an empty name, a null map, or a save already running for the same name. A save for a
     * different name is not blocked and replaces savingFile.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;

        if (cache == null)
            return;

        if (filename.equals(savingFile))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // The map is registered under its filename before the saver is started, with only the
        // filename passed in the intent.
        registerCache(filename, cache);

        saveIntent.putExtra("com.valrelio.roro.extra.FILENAME", filename);

        // savingFile is set before the service starts, so repeated calls are dropped until a saver
        // result clears it.
        savingFile = filename;

        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * A null map unregisters the filename, and an empty filename is ignored. A later call with the
     * same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;

        if (cache == null)
            caches.remove(filename);
        else
            caches.put(filename, cache);
    }

    /**
     * Returns null for an empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;

        return caches != null ? caches.get(filename) : null;
    }

    /**
     * Adopts the map registered under the given name as the current cache, with the entries of the
     * old current cache merged into it. It re-registers that map under currentFilename, then
     * deletes the merged file, flags it as not found and unregisters it. It refuses the current
     * filename, which would otherwise delete the current cache's own file.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
            return false;

        AudioCacheMap cache = getCache(filename);

        if (cache == null)
            return false;

        if (cache != null) {
            cache.deleteCallback = deleteListener;
            cache.statusListener = statusListener;

            // Import current cache into new cache (for best merge!)
            if (cache != currentCache && currentCache != null)
                cache.merge(currentCache);

            // currentFilename is unchanged, so the adopted map is saved under the current name
            // from now on.
            currentCache = cache;

            // Registered under the current name before the source name is unregistered below, so
            // the map stays in the registry throughout.
            registerCache(currentFilename, currentCache);
        }

        // Delete merged file
        File fullPath = getFileStreamPath(filename);
        // getFileStreamPath resolves the name inside the app's private files directory. The
        // deletion runs in a background task, and the method returns true whether or not the file
        // existed.
        String filePath = fullPath.getAbsolutePath();
        if (fullPath.exists()) {
            new FileDeleteTask(new MergedFileDeleteCallback(this, filePath)).execute(filePath);
        }

        // Indicate file not found (can delete)
        markNotFound(this, filename);

        // Unregister cache
        registerCache(filename, null);

        return true;
    }

    /**
     * Saves only when something changed since the last completed save, always to the current
     * filename.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Start saver
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sent by download when the cached file already exists; no download is started in that case.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        // Send a broadcast indicating to anyone that cares (not downloaded but already in storage cache)
        Intent intent = new Intent();
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.FROM_URI", key);
        intent.putExtra("com.valrelio.roro.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Built once and reused, so the foreground notification and the progress updates share the
     * title, icon, and the ongoing and alert-once settings. It posts on the "audio_cache" channel
     * that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        // The broadcast manager must be obtained first, because the listeners and every receiver
        // registered below send or receive through it.
        super.onCreate();

        // Obtain a broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a channel must exist before any notification is posted. Low
        // importance, a hidden lock screen and no badge, lights or vibration keep the download
        // notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Add notification channel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The null-or-EMPTY check means the map built by the field initializer is kept, and only a
        // missing or sentinel map is replaced.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

        currentCache.statusListener = statusListener;

        // Each receiver is created and registered only once, guarded by its null field, and
        // onDestroy unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrelio.roro.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.valrelio.roro.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valrelio.roro.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valrelio.roro.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valrelio.roro.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrelio.roro.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.valrelio.roro.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valrelio.roro.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Saving and loading state starts idle so that the first save or load request is
                // not dropped.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrelio.roro.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.valrelio.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valrelio.roro.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valrelio.roro.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valrelio.roro.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.valrelio.roro.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valrelio.roro.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create broadcast receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.valrelio.roro.AudioCache.action.START")) {
        } else if (action.equals("com.valrelio.roro.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");

            // A SAVE_CACHE or LOAD_CACHE intent without a filename falls back to the current cache
            // file. If that is also empty, saveCache and loadCache ignore the request.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED the save is skipped while lastChangeTime is not newer than
            // lastSaveTime; otherwise it always saves.
            boolean only_changed = intent.getBooleanExtra("com.valrelio.roro.extra.ONLY_IF_CHANGED", false);
            if (!only_changed || hasChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.valrelio.roro.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valrelio.roro.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            loadCache(filename);
        } else if (action.equals("com.valrelio.roro.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.valrelio.roro.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.valrelio.roro.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.valrelio.roro.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.valrelio.roro.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valrelio.roro.extra.AUTOPLAY_INTENT");

            // The OVERWRITE extra only bypasses the existing-file check in download. AUTOPLAY and
            // the pending intent travel with the downloader intent.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valrelio.roro.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.valrelio.roro.extra.FROM_URI");

            // Deletes the downloaded file for one key of the current cache; the boolean result is
            // not used here.
            deleteCache(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so the saver's result for that save is not
     * received by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is cleared, because startSaver needs the map.
        saveIfChanged();

        // The map may still be held in the static registry, so its listeners are cleared to stop
        // callbacks into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Unlike saveIfChanged, this saves whether or not anything changed, unless a save of the same
     * name is already running.
     */
    void saveCache(String filename) {
        // Start saver service
        startSaver(filename, currentCache);
    }

    /**
     * Creates the set on first use. ArraySet ignores a key that is already present.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();

        pendingUrls.add(key);
    }

    // Broadcasters

    void broadcastDownloading(String key, String path) {
        // DOWNLOADING carries the source key as FROM_URI and the target path as TO_PATH, the same
        // extras as DOWNLOADED and DELETED.
        Intent intent = new Intent();
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.FROM_URI", key);
        intent.putExtra("com.valrelio.roro.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        // Sent for every finished download, including ones that were not tracked or that belong to
        // another cache file.
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.FROM_URI", key);
        intent.putExtra("com.valrelio.roro.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.FROM_URI", key);
        intent.putExtra("com.valrelio.roro.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        // Send a broadcast indicating to anyone that cares (that the cache file has been loaded)
        Intent intent = new Intent();
        // Sent after both a plain load and a successful merge load.
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {

        Intent intent = new Intent();
        // Generic error with an empty FILE extra and no ERROR_MESSAGE, for failures where no
        // message is available.
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures: the key or filename goes in FILE and the localized text in
     * ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.valrelio.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrelio.roro.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.valrelio.roro.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only for keys added through download or a DOWNLOADING broadcast and not yet removed by
     * a terminal broadcast.
     */
    boolean isDownloading(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * If no map is registered under the name, an empty map is created, registered and then filled
     * by starting a load from the file. Otherwise the registered map is adopted with this
     * service's listeners, and the current entries are folded in when merge is true.
     * currentFilename is set last in both cases.
     */
    void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);

        if (cache == null) {
            // Create a whole new cache
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;

            registerCache(filename, currentCache);

            // Load from file
            loadCache(filename);
        } else {
            cache.deleteCallback = deleteListener;
            cache.statusListener = statusListener;

            // Make copy of current cache, add to new cache
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);

            currentCache = cache;
        }

        currentFilename = filename;
    }

    /**
     * loadingFile is set before the loader starts, so the LOADED result for this name passes the
     * loader receiver's filter. The loader is started as a plain service, not a foreground one.
     */
    void loadCache(String filename) {
        // If no file or already loading file, skip
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.valrelio.roro.extra.FILENAME", filename);

        loadingFile = filename;

        startService(intent);

        // If this is what we've been waiting for, indicate no longer pending
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * The controller lookups below answer from whichever map is currently selected. With no map
     * they return false, empty strings or CacheItem.empty().
     */
    @Override
    public boolean isItemCached(String key) {
        return currentCache != null && currentCache.isCached(key);
    }

    @Override
    public String getItemPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    @Override
    public String getItemFilename(String key) {
        return currentCache != null ? currentCache.getFilename(key) : "";
    }

    @Override
    public boolean requestDownload(String key) {
        // Convenience form of download with no overwrite and no autoplay.
        return download(key, false, false, null);
    }

    @Override
    public boolean deleteCache(final String key) {
        // Returns false for empty keys and for items that are not cached.
        if (currentCache == null || key == null || key.length() <= 0)
            return false;

        if (!currentCache.isCached(key))
            return false;

        // An item marked cached but without a path is reported as handled, with its flags left
        // unchanged.
        String filePath = currentCache.getPath(key);

        if (filePath == null || filePath.length() <= 0)
            return true;

        File file = new File(filePath);
        if (file.exists()) {
            // Deletion runs asynchronously. The cached flag and READY status change only on
            // success, followed by a DELETED broadcast; a failure sends an error with the path.
            new FileDeleteTask(success -> {

                if (success) {
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);

                    // Send a specific broadcast; for any interested receivers
                    broadcastDeleted(key, filePath);
                } else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));

            }).execute(filePath);
        } else {
            // If the file isn't there, then it's no loss

            currentCache.setCached(key, false);
            // A missing file is cleared immediately and silently; no DELETED broadcast is sent.
            currentCache.setStatus(key, CacheItem.CacheStatus.READY);
        }

        // We are dealing with it, so return TRUE
        return true;
    }

    /**
     * Returns true when the key is already tracked, when the file is already on disk and overwrite
     * is false, or when a download was started. Returns false for an empty key, no current map, or
     * no network. An item flagged as cached whose file is gone falls through and is downloaded
     * again.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isDownloading(key))
            return true;

        if (currentCache != null && key != null && key.length() > 0) {
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getPath(key);
                File cachedFile = new File(path);

                if (cachedFile.exists()) {
                    // Already downloaded, indicate success
                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);

                    // Indicate for anyone interested
                    broadcastAlreadyInCache(key, path);

                    // Download was 'successful'
                    return true;
                }
            }

            // Without network, nothing is counted or queued and false is returned.
            if (NetworkChecker.isAvailable()) {
                // The count rises only for a download that starts. Terminal downloader and updater
                // broadcasts lower it, and foreground ends when it reaches zero.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                // Creates the cache directory if needed before a path inside it is generated; the
                // mkdirs result is not checked.
                new File(currentCache.getDirectory()).mkdirs();

                String path = currentCache.createPath(key);
                // The generated path is stored on the item and then read back for the downloader's
                // TO_PATH, so the map and the downloader use the same path.
                currentCache.setPath(key, path);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.valrelio.roro.extra.FROM_URI", key);
                downloadIntent.putExtra("com.valrelio.roro.extra.TO_PATH", currentCache.getPath(key));
                downloadIntent.putExtra("com.valrelio.roro.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.valrelio.roro.extra.AUTOPLAY", autoplay);
                // The cache filename sent here returns in the downloader's broadcasts, and decides
                // whether they are applied as current or handed to the updater.
                downloadIntent.putExtra("com.valrelio.roro.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.valrelio.roro.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null)
                    downloadIntent.putExtra("com.valrelio.roro.extra.AUTOPLAY_INTENT", pendingIntent);

                // The downloader is always sent OVERWRITE false; the overwrite argument only
                // decides whether the on-disk check above is skipped.
                downloadIntent.putExtra("com.valrelio.roro.extra.OVERWRITE", false);
                ArrayList<String> stringArrayList = new ArrayList<>();
                stringArrayList.add("text/html");
                downloadIntent.putStringArrayListExtra("com.valrelio.roro.extra.UNACCEPTABLE_MIME_TYPES", stringArrayList);
                startService(downloadIntent);

                // Tracking the key makes repeated calls return early, and lets the terminal
                // broadcasts lower foregroundCount for this download.
                addPendingUrl(key);

                return true;
            }
        }

        return false;
    }

    @Override
    public void updateItemStatus(String key, CacheItem.CacheStatus status) {
        // Update an item's status and value
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    /**
     * The total is passed to the map as the item's size together with the new status.
     */
    @Override
    public void setItemStatusWithProgress(String key, int total, CacheItem.CacheStatus status) {
        // Update an item's status and file size
        if (currentCache != null)
            currentCache.setStatusWithSize(key, total, status);
    }

    @Override
    public void setItemProgress(String key, int progress) {
        // Update the value
        if (currentCache != null)
            currentCache.setProgress(key, progress);
    }

    @Override
    public CacheItem getCacheItem(final String key) {
        // CacheItem.empty() stands in when no map is selected, so callers need not handle null
        // here.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(final String key) {
        return currentCache != null && currentCache.contains(key);
    }

    @Override
    public String getCurrentCachePath() {
        // Directory of the selected map, which download also uses as the folder for new files.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public void setItemCached(String key, boolean cached) {
        // Sets only the cached flag; status and path are left unchanged.
        if (currentCache != null)
            currentCache.setCached(key, cached);
    }
}
