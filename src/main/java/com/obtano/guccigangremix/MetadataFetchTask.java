package com.obtano.guccigangremix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page {@code 7.html} of a live stream (same scheme, host and port
 * as the stream URL) and reads it into a {@link ShoutcastMetadata}. Executed with the stream URL.
 */
class MetadataFetchTask extends MetadataTask<String, ShoutcastMetadata> {
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Receives the metadata of a stream, or the reason it could not be read.
     */
    interface PlaylistListener {
        void onResult(ShoutcastMetadata metadata);

        /**
         * @param html The stream location whose status page could not be used.
         * @param code One of {@link MetadataTask}'s RESULT_ codes.
         */
        void onError(String html, int code);
    }

    private final MetadataCallback callback;
    private int resultCode;

    MetadataFetchTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(streamUrls[0]);
            final URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers answer 7.html only to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                resultCode = RESULT_BAD_RESPONSE_CODE;
                return null;
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            final ShoutcastMetadata metadata = ShoutcastMetadata.parse(body.toString("UTF-8"));
            if (metadata == null) {
                resultCode = RESULT_BAD_HTML;
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            resultCode = RESULT_IO_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (callback == null) {
            return;
        }
        if (metadata != null) {
            callback.metadataComplete(null, metadata);
        } else {
            callback.metadataFailed(resultCode, null);
        }
    }
}
