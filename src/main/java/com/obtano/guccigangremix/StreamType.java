package com.obtano.guccigangremix;

/**
 * How remote tracks are played: streamed directly, or downloaded first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
