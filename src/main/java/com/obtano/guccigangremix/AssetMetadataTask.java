package com.obtano.guccigangremix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its (uncompressed) AssetFileDescriptor, which it
 * closes.
 */
class AssetMetadataTask extends TagMetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(StandardMetadataCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } finally {
            // The retriever needs the descriptor only during setDataSource.
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
