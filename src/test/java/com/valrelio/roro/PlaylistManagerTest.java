/*
 * Robolectric tests that start Audioplayer_1604437484_ecaf12cd78_PlaylistManager with EXPAND,
 * SAVE, LOAD and CANCEL intents and check its broadcasts, its current playlist and the status it
 * persists. setUp installs the same playlist as the current one before each test, because that
 * playlist is static and shared between tests. Most tests run one command at a time through Host;
 * the cancel test drives its own service instance with the worker paused so that several commands
 * queue up.
 */
package com.valrelio.roro;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys for both requests and broadcasts use this prefix.
     */
    private static final String EXTRA = "com.valrelio.roro.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Evening");
        builder.description = "Quiet tracks";
        builder.author = "Roro";
        Audioplayer_1604437484_ecaf12cd78_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private Intent intent(String action) {
        // Names the service class explicitly, so the action alone selects the command.
        return new Intent(Host.PLAYLISTS + "action." + action, null, host.app, Audioplayer_1604437484_ecaf12cd78_PlaylistManager.class);
    }

    /**
     * EXPAND takes its tracks from four parallel string-array resources: files, titles,
     * descriptions and types.
     */
    private Intent expand() {
        return intent("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private List<Intent> heard(String name) {
        return host.heard(Host.PLAYLISTS + "broadcast." + name);
    }

    private PlaylistStatus status() {
        // Reads the status the service persisted, through the application context rather than
        // through a live service.
        return Audioplayer_1604437484_ecaf12cd78_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void expandAddsTheResourceTracksAndCanSaveAfter() throws Exception {
        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        assertEquals("p1", heard("PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The expanded playlist keeps the builder's description, gains two tracks, and is the same
        // object held in AudioService.playlist.
        Playlist expanded = Audioplayer_1604437484_ecaf12cd78_PlaylistManager.getCurrentPlaylist();
        assertEquals("Quiet tracks", expanded.description);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("track_02.mp3", expanded.tracks.get(1).file);
        assertSame(expanded, AudioService.playlist);
        assertEquals("expanded.json", heard("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Expanding needs a current playlist; without one the service broadcasts ERROR instead of
        // PLAYLIST_EXPANDED.
        Audioplayer_1604437484_ecaf12cd78_PlaylistManager.setCurrentPlaylist(null);
        host.start(expand());
        assertEquals("ERROR_EXPANDING", heard("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));

        assertTrue(host.app.getFileStreamPath("saved.json").exists());
        assertEquals(1, heard("PLAYLIST_SAVED").size());
        assertEquals(PlaylistStatus.SAVED, status());

        // Saving likewise needs a current playlist and reports ERROR_SAVING without one.
        Audioplayer_1604437484_ecaf12cd78_PlaylistManager.setCurrentPlaylist(null);
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("ERROR_SAVING", heard("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadGivesTheSavedPlaylistOrTellsWhyNot() throws Exception {
        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "load.json"));
        // Clearing the current playlist means the fields checked below can only come from
        // load.json.
        Audioplayer_1604437484_ecaf12cd78_PlaylistManager.setCurrentPlaylist(null);

        host.start(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.createLoadIntent(host.app, "load.json"));
        assertEquals("p1", heard("PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1604437484_ecaf12cd78_PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening", loaded.name);
        assertEquals("Roro", loaded.author);
        assertEquals("Track 1", loaded.tracks.get(0).title);
        assertEquals("audio", loaded.tracks.get(0).type);

        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND; after sleeping 5 ms, a max age
        // of 1 ms makes the existing load.json too old, giving STALE.
        host.start(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.createLoadIntent(host.app, "absent.json"));
        Thread.sleep(5);
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "load.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        List<Intent> notLoaded = heard("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));

        // LOAD without a filename is an error, not a NOT_FOUND.
        host.start(intent("LOAD"));
        assertEquals("ERROR_LOADING", heard("ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpand() throws Exception {
        // Saving first gives the queued load an existing file, so only the cancel can stop it.
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "cancel.json"));
        ServiceController<Audioplayer_1604437484_ecaf12cd78_PlaylistManager> controller =
            Robolectric.buildService(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.class).create();
        // A separate service whose worker looper is paused, so the load and expand commands
        // (startIds 1 and 2) wait in its queue until CANCEL arrives as startId 3.
        Looper worker = Host.worker(controller.get());
        shadowOf(worker).pause();

        controller.withIntent(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.createLoadIntent(host.app, "cancel.json")).startCommand(0, 1);
        controller.withIntent(expand()).startCommand(0, 2);
        controller.withIntent(intent("CANCEL")).startCommand(0, 3);
        // Idling the worker runs the queued commands, which must both report cancellation in queue
        // order; the persisted status is the last one, CANCELLED_EXPANDING, and nothing is still
        // loading or expanding.
        shadowOf(worker).idle();
        host.settle();

        List<Intent> errors = heard("ERROR");
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(0, heard("PLAYLIST_LOADED").size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(Audioplayer_1604437484_ecaf12cd78_PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
