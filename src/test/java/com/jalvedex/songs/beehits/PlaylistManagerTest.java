/*
 * Tests the PlaylistManager service by writing playlist JSON into the app's private files, sending
 * the service start intents, and awaiting the broadcasts that ServiceHost collects. Results are
 * read back through getLoadedPlaylist, AudioService.playlist and getStatus, and the reason for a
 * failure from the STATUS extra. One test holds a load open on a named pipe so that a cancel can
 * reach it while it is still running.
 */
package com.jalvedex.songs.beehits;

import static com.jalvedex.songs.beehits.PlaylistManager.*;
import static com.jalvedex.songs.beehits.ServiceHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * A one-track playlist with id p1; copies saved under other file names still load back with id
     * p1.
     */
    private static final String PLAYLIST
            = "{\"id\":\"p1\",\"folder\":\"music\",\"name\":\"Mix\",\"tracks\":"
            + "[{\"file\":\"music/a.mp3\",\"title\":\"A\"}]}";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = ServiceHost.listen(ACTION_PLAYLIST_LOADED,
            ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_SAVED,
            ACTION_ERROR);

    private void write(String name, String text) throws IOException {
        // Mode 0 is MODE_PRIVATE, which overwrites any earlier file of the same name.
        try (OutputStream out = context.openFileOutput(name, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent action(String name, String fileName) {
        // Builds an explicit intent for the manager from the action prefix and a command name such
        // as LOAD, SAVE, EXPAND or CANCEL; the file name may be null or empty.
        return new Intent(getActionPrefix() + "action." + name, null, context,
                PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, fileName);
    }

    private Intent request(Intent intent, String action) throws Exception {
        // Clearing first means the await can match only a broadcast sent for this request.
        received.clear();
        context.startService(intent);
        return (await(received, action));
    }

    private Playlist load(String name) throws Exception {
        Intent loaded = request(newLoadIntent(context, name), ACTION_PLAYLIST_LOADED);
        Playlist playlist = getLoadedPlaylist();
        // The loaded broadcast names the same playlist id as the playlist the manager now holds.
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        return (playlist);
    }

    private String status(Intent intent, String action) throws Exception {
        // The STATUS extra holds the name of a PlaylistStatus constant, compared as a string by
        // the callers.
        return (request(intent, action).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        write("p1.json", PLAYLIST);

        Playlist playlist = load("p1.json");

        assertEquals("p1", playlist.id);
        assertEquals("Mix", playlist.name);
        assertEquals("A", playlist.tracks.get(0).title);
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, getStatus(context));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertEquals("NOT_FOUND",
                status(newLoadIntent(context, "none"), ACTION_PLAYLIST_NOT_LOADED));

        // without a max age the default of one day applies
        write("old.json", PLAYLIST);
        // Setting the modified time back 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days, makes
        // the file older than the one-day default, so it loads as STALE.
        assertTrue(context.getFileStreamPath("old.json")
                .setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        assertEquals("STALE", status(action("LOAD", "old.json"), ACTION_PLAYLIST_NOT_LOADED));

        // An empty file name fails with ERROR_LOADING on the general error broadcast rather than
        // NOT_LOADED.
        assertEquals("ERROR_LOADING", status(action("LOAD", ""), ACTION_ERROR));
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() throws Exception {
        write("p2.json", PLAYLIST);
        load("p2.json");
        // The expand request names resource arrays of files, titles, descriptions and track types
        // to add to the loaded playlist, and asks for a save to p2-expanded.json afterwards.
        Intent expand = action("EXPAND", "p2-expanded.json")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        request(expand, ACTION_PLAYLIST_SAVED);
        // EXPANDED is broadcast before SAVED, so it is already among the received intents and is
        // found there rather than awaited.
        assertEquals("p1", ServiceHost.find(received, ACTION_PLAYLIST_EXPANDED)
                .getStringExtra(EXTRA_PLAYLIST_ID));
        // the player gets the expanded playlist
        assertEquals(2, AudioService.playlist.tracks.size());

        // the saved file holds the expanded playlist
        Playlist saved = load("p2-expanded.json");
        assertEquals("Mix", saved.name);
        assertEquals(2, saved.tracks.size());
        Playlist.Track track = saved.tracks.get(1);
        // The track's file is joined onto the playlist's folder, "music".
        assertEquals(new File("music", "track2.mp3").getPath(), track.file);
        assertEquals("Track 2 Second track song",
                track.title + " " + track.description + " " + track.trackType);
    }

    @Test
    public void savesTheLoadedPlaylistAndFailsWithoutOne() throws Exception {
        write("p3.json", PLAYLIST);
        load("p3.json");

        request(action("SAVE", "p3-copy.json"), ACTION_PLAYLIST_SAVED);
        assertEquals(PlaylistStatus.SAVED, getStatus(context));
        assertEquals("p1", load("p3-copy.json").id);

        // With no loaded playlist the save fails with ERROR_SAVING and leaves no file behind.
        setLoadedPlaylist(null);
        assertEquals("ERROR_SAVING", status(action("SAVE", "p3-none.json"), ACTION_ERROR));
        assertFalse(context.getFileStreamPath("p3-none.json").exists());
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // A pipe holds the load until the test writes the playlist into it.
        File pipe = context.getFileStreamPath("p4.json");
        pipe.getParentFile().mkdirs();
        // mkfifo must exist on the host; reading the pipe blocks until a writer opens it, which
        // keeps the load running.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class,
                        newLoadIntent(context, "p4.json")).create().startCommand(0, 1);
        // Waits until the manager reports it is loading, so the cancel arrives during the load
        // rather than before it.
        ServiceHost.runUntil(() -> isLoading(context));

        // The cancel goes through the same controller with start id 2, reaching the instance whose
        // load is blocked.
        controller.withIntent(action("CANCEL", null)).startCommand(0, 2);
        // Opening and writing the pipe releases the blocked read, so the load can finish and
        // report that it was cancelled.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(PLAYLIST.getBytes(StandardCharsets.UTF_8));
        }

        assertEquals("CANCELLED_LOADING",
                await(received, ACTION_ERROR).getStringExtra(EXTRA_STATUS));
        // After the cancel the manager no longer reports a load in progress.
        assertFalse(isLoading(context));
    }
}
