package com.obtano.guccigangremix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset, executed with its (uncompressed)
 * AssetFileDescriptor, which it closes.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final StandardMetadataCallback callback;

    AssetMetadataTask(StandardMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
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
}
