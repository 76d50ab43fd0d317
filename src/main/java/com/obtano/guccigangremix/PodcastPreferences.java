package com.obtano.guccigangremix;

import android.content.Context;

/**
 * The playback preferences. The app offers no setting for them.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Remote tracks are always streamed.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
