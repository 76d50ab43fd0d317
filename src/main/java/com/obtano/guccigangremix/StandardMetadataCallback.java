package com.obtano.guccigangremix;

/**
 * Receives the tags read by an {@link AssetMetadataTask} or {@link LocalMetadataTask} on the main
 * thread. Missing tags are "".
 */
interface StandardMetadataCallback {
    void metadataComplete(AudioItem item, String title, String artist, String album, String year);

    /**
     * @param resultCode One of {@link MetadataTask}'s RESULT_ codes.
     */
    void metadataFailed(int resultCode, AudioItem item);
}
