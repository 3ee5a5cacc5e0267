/*
 * Holds the latest playlist that PlaylistManager loaded or expanded, and either call replaces it.
 * The field is volatile so that a write on the manager's worker thread is seen by other threads.
 */
package com.jalvedex.songs.beehits;

/**
 * The player's side of the playlists: it keeps the playlist that the playlist manager hands it
 * for playback.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
