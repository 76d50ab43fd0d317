package com.obtano.guccigangremix;

/**
 * Receives the outcome of a {@link MetadataFetchTask} on the main thread.
 */
interface MetadataCallback {
    /**
     * @param item     The item the metadata is for, null when the task was not given one.
     * @param metadata The stream's status.
     */
    void metadataComplete(AudioItem item, ShoutcastMetadata metadata);

    /**
     * @param resultCode One of {@link MetadataTask}'s RESULT_ codes.
     * @param item       The item the metadata is for, null when the task was not given one.
     */
    void metadataFailed(int resultCode, AudioItem item);
}
