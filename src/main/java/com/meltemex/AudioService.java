package com.meltemex;

/**
 * Hooks that the PlaylistManagers call when a playlist is loaded or expanded. It keeps the last
 * playlist handed to it; there is no playback engine.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
