package com.obtano.guccigangremix;

/**
 * The status of a Shoutcast stream, read from the server's {@code 7.html} status page. Its body
 * is one line of comma separated values:
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 * The song title comes last and may itself contain commas.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the stream is up. */
    final int streamStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    private ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one shared "no metadata" instance; callers compare with it by identity.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The current song title, "" when the server sends none.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a {@code 7.html} body. Returns null when the body does not hold the seven values
     * (an HTML page of another kind, too few values, or a count that is not a number).
     */
    static ShoutcastMetadata parse(String body) {
        if (body == null) {
            return null;
        }
        final String text;
        final String lower = body.toLowerCase(java.util.Locale.US);
        final int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            final int start = lower.indexOf('>', bodyTag);
            final int end = lower.indexOf("</body", start + 1);
            if (start < 0 || end < 0) {
                return null;
            }
            text = body.substring(start + 1, end);
        } else {
            text = body.replaceAll("<[^>]*>", "");
        }
        final String[] values = text.trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        final String title = values[6].trim()
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], title);
    }
}
