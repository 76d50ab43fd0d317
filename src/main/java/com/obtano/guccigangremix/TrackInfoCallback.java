package com.obtano.guccigangremix;

/**
 * Receives the track info of an item; null when there is none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
