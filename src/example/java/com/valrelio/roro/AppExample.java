/*
 * Drives the app from start to finish through Host. Each send or start call returns only when no
 * service is left to run, so the steps run strictly one after another. Each step's local
 * broadcasts are already in host.heard before the next step begins, and they are printed
 * afterwards in the order they arrived.
 */
package com.valrelio.roro;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, which plays Android: downloads -Durl=... into the audio
 * cache and saves the cache, expands, saves and loads a playlist, and prints each local broadcast;
 * then prints the grid's span count on a tablet and on a phone. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();

        AudioCacheService cache = host.create(AudioCacheService.class);
        // The cache service is created once and keeps its state, so the SAVE_CACHE that follows
        // acts on the same instance that handled the download; Host.CACHE plus "action.DOWNLOAD"
        // gives "com.valrelio.roro.AudioCache.action.DOWNLOAD".
        host.send(cache, new Intent(Host.CACHE + "action.DOWNLOAD")
            .putExtra("com.valrelio.roro.extra.FROM_URI", System.getProperty("url")));
        host.send(cache, new Intent(Host.CACHE + "action.SAVE_CACHE")
            .putExtra("com.valrelio.roro.extra.FILENAME", "audio_cache.json"));

        // A playlist with id "roro", name "Roro" and an empty track list, since the builder was
        // given no tracks.
        Audioplayer_1604437484_ecaf12cd78_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("roro", "Roro").build());
        host.start(new Intent(Host.PLAYLISTS + "action.EXPAND", null, host.app, Audioplayer_1604437484_ecaf12cd78_PlaylistManager.class)
            .putExtra("com.valrelio.roro.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_track_files)
            .putExtra("com.valrelio.roro.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_track_titles)
            .putExtra("com.valrelio.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
            .putExtra("com.valrelio.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra("com.valrelio.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
            .putExtra("com.valrelio.roro.PlaylistManager.extra.FILENAME", "playlist.json"));
        host.start(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.createLoadIntent(host.app, "playlist.json"));

        for (Intent intent : host.heard) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            // Each extra prints under the part of its key after the last dot, so
            // "com.valrelio.roro.extra.FILENAME" with "audio_cache.json" prints as
            // "FILENAME=audio_cache.json".
            for (String key : extras.keySet())
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            System.out.println(line);
        }

        // Each call sets new qualifiers and builds a fresh activity, so the two counts are
        // measured independently.
        System.out.println("span count on a tablet in landscape: " + Host.spanCountOn("sw800dp-w1280dp-h800dp-land"));
        System.out.println("span count on a phone: " + Host.spanCountOn("w360dp-h640dp-port"));
    }
}
