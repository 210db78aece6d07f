/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the action of each queued intent. It reports each outcome as a local
 * broadcast whose action starts with ACTION_PREFIX. Every step records a PlaylistStatus in the
 * status field and in private shared preferences, so the static helpers can check progress without
 * a service instance. A loaded or expanded playlist replaces the static currentPlaylist, which a
 * later expand or save reads, so those jobs need an earlier load or setCurrentPlaylist. Cancel
 * requests act on the main thread in onStartCommand by marking the volatile loader and expander
 * that the worker is using.
 */
package com.valrelio.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604437484_ecaf12cd78_PlaylistManager
    extends
        IntentService {

    /**
     * Prefix for every broadcast and action string, and also the name of the shared preferences
     * file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.valrelio.roro.Audioplayer_1604437484_ecaf12cd78.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.valrelio.roro.PlaylistManager";

    private static final String

    BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED",
    BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
    BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR",

    ACTION_LOAD = ACTION_PREFIX + ".action.LOAD",
    ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
    ACTION_SAVE = ACTION_PREFIX + ".action.SAVE",
    ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL",

    EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
    EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
    EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Returns the prefix with its trailing dot, which every BROADCAST_ and ACTION_ string begins
     * with, so a receiver can match an action with startsWith.
     */
    public static String getActionPrefix() {

        return ACTION_PREFIX + ".";
    }

    /**
     * Reads the last status that any instance wrote through saveStatus. Because preferences
     * persist, the value survives process restarts and stays at whatever the last step wrote.
     * Returns UNKNOWN when no status was ever stored. The stored string must be an enum constant
     * name, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreference = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (null != sharedPreference && sharedPreference.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPreference.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    /**
     * Like the two helpers below, this decides from the persisted status alone, so it works from
     * any ContextWrapper without binding to the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared by all instances and by the static accessors; it is replaced after each successful
     * load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread; loader also holds the file object used by a save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status for this instance; error and not-loaded broadcasts send its
     * name, so it must be set before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1604437484_ecaf12cd78_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super( Audioplayer_1604437484_ecaf12cd78_PlaylistManager.class.getSimpleName() );
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.ACTION_LOAD,
            null, context, Audioplayer_1604437484_ecaf12cd78_PlaylistManager.class);
        intent.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age; an intent built without this
        // extra gets one day instead, from the default in onHandleIntent.
        intent.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * This is always run in a separate thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSec) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (null != loader) {
            try {
                // Taken before the load, so the time the load itself takes isn't counted in the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load returns null without setting a new status, so the
                // status stays LOADING, as onHandleIntent set it.
                if ( loader.isCancelled() ||
                    loader.state == Playlist.PlaylistFile.LoadState.FAILED ) {

                    // nothing loaded, so keep the result null
                } else {

                    // check age
                    long age = now - loader.timestamp;
                    // Any age is accepted when the limit is 0 or less; otherwise the file's
                    // timestamp must not be in the future and the file must be at most the limit
                    // old. Example: with a limit of 86400000 and a file saved two hours earlier,
                    // age is 7200000, so the status is FRESH; a file 25 hours old is STALE, and
                    // the result stays null.
                    if ( maxAgeInMilliSec <= 0 ||
                        ( age >= 0 && age <= maxAgeInMilliSec ) ) {

                        // age is ok
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent broadcasts the
                        // LOADED result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * This is always run in a separate thread.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or an IOException; the error broadcast carries ERROR_SAVING
        // because the status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy that the static
     * helpers read agree.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

        // SAVED broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id) {

        // ERROR broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the failure status before calling
        // this.
        intent.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != id) {
            intent.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {

        SharedPreferences sharedPreference = this.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (null != sharedPreference) {
            SharedPreferences.Editor editor = sharedPreference.edit();
            if (null != editor) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel pending operations
        if ( PlaylistStatus.SAVING != status ) {

            if ( loader != null &&
                ( loader.state == Playlist.PlaylistFile.LoadState.PENDING ||
                    loader.state == Playlist.PlaylistFile.LoadState.RUNNING ) ) {

                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled whatever the status.
        if ( expander != null &&
            ( expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
                expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING ) ) {

            expander.cancel();
        }

        // call parent
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before the extras are read, so isLoadingOrExpanding turns true at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the file may be at most one day old.
                long maxAgeInMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSec);
                    // A cancel from onStartCommand, a cancelled loader, or a cancelled expander
                    // left by an earlier expand each end the load as CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (! cancelled &&
                        (null == loader || ! loader.isCancelled()) ) {

                        if (null == expander ||
                            ! expander.isCancelled()) {

                            if (playlist != null) {

                                // LOADED broadcast
                                Intent bcast = new Intent();
                                bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                bcast.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_FILENAME, filename);
                                bcast.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(bcast);
                            } else {

                                // NOT LOADED broadcast
                                Intent bcast = new Intent();
                                bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                                // ERROR_LOADING, or LOADING when the loader reported FAILED.
                                bcast.putExtra(EXTRA_STATUS, status.name());
                                bcast.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(bcast);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the last loaded or set playlist; when there is none, it fails
                // as ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    // Captured up front so the error broadcasts below can name the playlist.
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id it can't find, so callers pass all
                    // four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is set; a null
                    // filename with the flag set reaches savePlaylist, which ends in ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // the builder starts from the playlist's id and name
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (null != expander) {
                                // get the resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // populate the expander and expand
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.subtitle = playlist.subtitle;
                                expander.artwork = playlist.artwork;

                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins even when build returned a playlist, so a cancelled
                    // expansion never replaces currentPlaylist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService learns of the expansion before the broadcast goes out and
                        // before any save.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            // EXPANDED broadcast
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            intent2.putExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(intent2);
                        }

                        // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                        // so EXPANDED does not stay as the persisted status.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.EXTRA_FILENAME);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * takes effect at once instead of waiting behind the job that is running. The CANCEL intent
     * still goes to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // cancel pending operations
        if ( null != intent &&
            ACTION_CANCEL.equals(intent.getAction()) ) {

            cancelled = true;
            if ( loader != null ) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancel pass.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
