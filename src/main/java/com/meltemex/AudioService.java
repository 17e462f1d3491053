package com.meltemex;

/**
 * Stand-in for the playback service: the hooks that the PlaylistManagers call when a playlist is
 * loaded or expanded. There is no playback engine, so they do nothing.
 */
public final class AudioService {

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
    }

    static void onPlaylistExpanded(Playlist expanded) {
    }
}
