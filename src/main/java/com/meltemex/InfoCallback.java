package com.meltemex;

/**
 * Takes a track's info on the main thread. The two names are the same call: a callback overrides
 * one of them.
 */
interface InfoCallback {
    default void onInfoLoaded(TrackInfo trackInfo) {
        onTrackInfo(trackInfo);
    }

    default void onTrackInfo(TrackInfo trackInfo) {
        onInfoLoaded(trackInfo);
    }
}
