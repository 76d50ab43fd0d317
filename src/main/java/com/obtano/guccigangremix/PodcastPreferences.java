package com.obtano.guccigangremix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the stream type from the default shared preferences (key "stream_type", a StreamType
 * name). STREAM when it is not set or not a known name.
 */
public final class PodcastPreferences {
    public static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String name = prefs.getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        try {
            return StreamType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return StreamType.STREAM;
        }
    }
}
