/*
 * Holds the playlist the player should use; both callbacks replace it, so the last playlist loaded
 * or expanded wins.
 */
package com.valrelio.roro;

/**
 * Stand-in for the app's audio player, which is not part of these sources. The PlaylistManager
 * hands it each playlist it loads or expands; it keeps the playlist the player is to use.
 */
public class AudioService {

    /**
     * Volatile, so a playlist set on a worker thread is seen by other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
