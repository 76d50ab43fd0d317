package com.obtano.guccigangremix;

/**
 * The tags of a track, as handed to a {@link TrackInfoCallback}.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
