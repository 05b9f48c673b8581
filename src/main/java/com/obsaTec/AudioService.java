/*
 * Keeps the latest playlist in a static volatile field that both callbacks overwrite, so whichever
 * of a load or an expand finishes last wins. The volatile field lets readers on any thread see
 * that latest reference.
 */
package com.obsaTec;

/**
 * Receives the playlists that the playlist managers load or expand. Nothing starts it as a
 * service; it only keeps the playlist it was last handed.
 */
public final class AudioService {
    /** The playlist last handed to onPlaylistLoaded or onPlaylistExpanded. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Called on a manager's worker thread after a LOAD read a fresh playlist.
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /**
     * Called on a manager's worker thread after an EXPAND, with the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
