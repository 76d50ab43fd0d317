package com.obtano.guccigangremix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track, executed with its location: an http(s)
 * URL or a file path.
 */
class LocalMetadataTask extends MetadataTask<String, String[]> {
    private final StandardMetadataCallback callback;

    LocalMetadataTask(StandardMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        final String uri = uris[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (callback == null) {
            return;
        }
        if (tags != null) {
            callback.metadataComplete(null, tags[0], tags[1], tags[2], tags[3]);
        } else {
            callback.metadataFailed(RESULT_IO_ERROR, null);
        }
    }
}
