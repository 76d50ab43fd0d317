package com.obtano.guccigangremix;

import android.media.MediaMetadataRetriever;

/**
 * Reads the title, artist, album and year tags of a track, executed with its source, and hands
 * them to a {@link StandardMetadataCallback}; missing tags are "".
 *
 * @param <P> The source of the track, which the subclass gives to the retriever.
 */
abstract class TagMetadataTask<P> extends MetadataTask<P, String[]> {
    private final StandardMetadataCallback callback;

    TagMetadataTask(StandardMetadataCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected String[] doInBackground(P... sources) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new String[]{
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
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

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
