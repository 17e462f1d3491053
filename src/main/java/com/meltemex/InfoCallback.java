package com.meltemex;

/**
 * Takes a track's info on the main thread.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
