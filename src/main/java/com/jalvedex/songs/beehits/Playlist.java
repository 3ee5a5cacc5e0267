/*
 * Models a playlist with public fields and immutable tracks, plus two helpers that produce one.
 * PlaylistFile moves a playlist to and from a JSON file in the app's private files, tracking a
 * volatile state that another thread may set to CANCELLED. PlaylistExpander builds a fresh
 * playlist from parallel string arrays and can be cancelled the same way. Both helpers check their
 * state between steps, so a cancel takes effect at the next check rather than at once.
 */
package com.jalvedex.songs.beehits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks. PlaylistFile reads and writes one as JSON in the app's
 * files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public String id, folder, name, description, trackType, extra;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Makes the playlist that the file has loaded.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        // Needs a file whose load has set its playlist. The track list is copied, but the
        // immutable Track objects are shared.
        this(playlistFile.playlist.id, playlistFile.playlist.folder);
        name = playlistFile.playlist.name;
        description = playlistFile.playlist.description;
        trackType = playlistFile.playlist.trackType;
        extra = playlistFile.playlist.extra;
        tracks.addAll(playlistFile.playlist.tracks);
    }

    private Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    public static class PlaylistFile {
        public enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        // Set to CANCELLED from the main thread while a load runs on another.
        volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /**
         * The file's modification time, taken when the load starts; PlaylistManager compares it
         * with the clock to judge how old the playlist is.
         */
        long lastModified;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isBusy() {
            return (state == PlaylistFileState.LOADING || state == PlaylistFileState.SAVING);
        }

        /**
         * Throws FileNotFoundException for a missing file. A load cancelled meanwhile stops and
         * stays CANCELLED.
         */
        void load(Context context, String name) throws IOException {
            // Opened before the state changes, so a missing file throws FileNotFoundException and
            // the state stays as it was.
            InputStream in = context.openFileInput(name);
            state = PlaylistFileState.LOADING;
            try {
                lastModified = context.getFileStreamPath(name).lastModified();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; state == PlaylistFileState.LOADING
                        && (count = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, count);
                }
                // A cancel during reading returns here without parsing, and the finally block
                // leaves CANCELLED alone.
                if (state != PlaylistFileState.LOADING) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // Missing keys read as null through the null fallback. tracks is required: if the
                // array is missing, a JSONException is thrown, rethrown as IOException, and the
                // state ends FAILED.
                Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("folder", null));
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.trackType = json.optString("trackType", null);
                loaded.extra = json.optString("extra", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel here still stores the partly filled playlist below, but the state stays
                // CANCELLED, so callers must go by the state.
                for (int i = 0; i < tracks.length() && state == PlaylistFileState.LOADING; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                }
                playlist = loaded;
                if (state == PlaylistFileState.LOADING) {
                    state = PlaylistFileState.LOADED;
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                in.close();
                // Any exception thrown while the state is still LOADING turns it into FAILED;
                // LOADED and CANCELLED pass through unchanged.
                if (state == PlaylistFileState.LOADING) {
                    state = PlaylistFileState.FAILED;
                }
            }
        }

        void save(Context context, String name) throws IOException {
            state = PlaylistFileState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // A null field is left out of the file because JSONObject.put removes the key for
                // a null value, and load then reads it back as null.
                JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("folder", playlist.folder).put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("trackType", playlist.trackType).put("extra", playlist.extra)
                        .put("tracks", tracks);
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after the stream has closed without error. An exception leaves the
                // state at SAVING, which the finally block turns into FAILED.
                state = PlaylistFileState.SAVED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == PlaylistFileState.SAVING) {
                    state = PlaylistFileState.FAILED;
                }
            }
        }
    }

    /**
     * Builds a playlist with the same id from string arrays, one track per index, each track's
     * file in the playlist's folder. cancel() from another thread stops it between tracks.
     */
    public static class PlaylistExpander {
        public enum PlaylistExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        String name, description, trackType, extra;
        private final Playlist playlist;

        PlaylistExpander(String id, String folder) {
            playlist = new Playlist(id, folder);
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return (state == PlaylistExpanderState.CANCELLED);
        }

        /**
         * The length of files sets the track count, and the other arrays must be at least as long.
         * Example: folder music and file a.mp3 give the path music/a.mp3. If cancelled before the
         * call, the state stays CANCELLED and no tracks are added.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistExpanderState.EXPANDING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(new File(playlist.folder, files[i]).getPath(),
                        titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistExpanderState.EXPANDED;
            }
            return (this);
        }

        Playlist build() {
            Playlist built = new Playlist(playlist.id, playlist.folder);
            built.name = name;
            built.description = description;
            built.trackType = trackType;
            built.extra = extra;
            // Copies the tracks into a new list, so a later expand does not change a playlist
            // already built. Calling expand twice appends the tracks again.
            built.tracks.addAll(playlist.tracks);
            return (built);
        }
    }
}
