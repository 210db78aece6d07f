/*
 * Models a playlist as mutable fields plus a list of immutable Track values. PlaylistFile and
 * PlaylistBuilder each hold a volatile state that another thread can set to CANCELLED. Their
 * long-running methods poll that state and return early, so the work stops without an exception. A
 * PlaylistFile must have loaded a playlist or been given one before the Playlist(PlaylistFile,
 * Context) constructor or save uses it, since both read its playlist field.
 */
package com.valrelio.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks. PlaylistFile loads and saves one as an app's private
 * JSON file; PlaylistBuilder makes one from track arrays.
 */
public class Playlist {

    /**
     * The fields are final and set once, so a Track can be shared among playlists; any of them may
     * be null.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String description;
    public String author;
    public String subtitle;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so playlists come only from the builder, a loaded file, or the file-copying
     * constructor.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name);
        description = file.playlist.description;
        author = file.playlist.author;
        subtitle = file.playlist.subtitle;
        artwork = file.playlist.artwork;
        // The new playlist gets its own list, holding the same Track objects.
        tracks.addAll(file.playlist.tracks);
    }

    public static class PlaylistFile {

        public enum LoadState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            LOADED
        }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the reading loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Replaced only when a load reaches its end, so a cancelled or failed load keeps the
         * playlist held before.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app's private file; it stops, leaving nothing loaded, once state is set to
         * CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // Returns without touching state when already cancelled, so a cancelled file never
            // reports RUNNING again.
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked on every line, so a cancel takes effect before the next line is
                    // appended.
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }

                JSONObject json = new JSONObject(text.toString());
                // The id is required, and a missing id fails the load; the other fields may be
                // missing and then read as null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
                }
                playlist = loaded;
                timestamp = json.getLong("timestamp");
                // A cancel that arrives after the tracks are read leaves the state CANCELLED,
                // although playlist and timestamp were already set.
                if (!isCancelled())
                    state = LoadState.LOADED;
            } catch (JSONException e) {
                // Both kinds of failure set FAILED before throwing; a JSON error is rethrown
                // wrapped in an IOException.
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to the app's private file, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // The timestamp is stored on this object before writing, even if the write then fails.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // put with a null value removes the key, so null fields are absent from the file,
                // and load's optString with a null fallback reads them back as null. The result
                // looks like {"timestamp":…,"id":"roro","name":"Roro","tracks":[]}.
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("subtitle", playlist.subtitle);
                json.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    JSONObject object = new JSONObject();
                    object.put("file", track.file);
                    object.put("title", track.title);
                    object.put("description", track.description);
                    object.put("type", track.type);
                    tracks.put(object);
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistBuilder {

        public enum BuilderState {
            PENDING,
            RUNNING,
            CANCELLED,
            BUILT
        }

        /**
         * Volatile for the same reason as PlaylistFile.state: cancel may be called from another
         * thread while build runs.
         */
        public volatile BuilderState state = BuilderState.PENDING;
        public String description;
        public String author;
        public String subtitle;
        public String artwork;

        private final String id;
        private final String name;
        /**
         * Tracks accumulate across addTracks calls and are reused by every build, so two builds
         * give two playlists sharing the same Track objects.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files sets the count, and each other array must be at least as long; e.g. three
            // files with two titles throws ArrayIndexOutOfBoundsException at index 2.
            for (int i = 0; i < files.length; i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            // Checked before, during and after copying the tracks, so a cancel at any point yields
            // null instead of a part-built playlist. With no tracks added, the result has an empty
            // track list and the state becomes BUILT.
            if (isCancelled())
                return null;
            state = BuilderState.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            for (Track track : tracks) {
                if (isCancelled())
                    return null;
                playlist.tracks.add(track);
            }
            if (isCancelled())
                return null;
            state = BuilderState.BUILT;
            return playlist;
        }

        public void cancel() {
            // Cancelling after BUILT changes only the state: the playlist already returned stays
            // valid, but later builds return null.
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }
}
