package com.obtano.guccigangremix;

/**
 * How remote tracks are played: streamed directly.
 */
public enum StreamType {
    STREAM
}
