package com.obtano.guccigangremix;

/**
 * An adapted {@link MetadataFetchTask.PlaylistListener} to receive metadata via
 * {@link MetadataFetchTask}.
 */
final class Audio283571MetadataListener implements
        MetadataFetchTask.PlaylistListener {

    /**
     * The activity that receives the metadata and, for two error codes, the last bad HTML.
     */
    final Audio283591 outer;

    /**
     * The audio item for which track info would be shown.
     */
    final AudioItem item;

    /**
     * @param outer The activity that owns this listener.
     * @param item  The audio item for which track info would be shown.
     */
    Audio283571MetadataListener(Audio283591 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /*
     * (non-Javadoc)
     * @see com.obtano.guccigangremix.MetadataFetchTask.PlaylistListener#onResult(com.obtano
     * .guccigangremix.ShoutcastMetadata)
     */
    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        // The metadata is passed on with the item this listener was created for, so the activity
        // knows which item it belongs to.
        outer.showTrackInfo(item, metadata);
    }

    /*
     * (non-Javadoc)
     * @see com.obtano.guccigangremix.MetadataFetchTask.PlaylistListener#onError(java.lang.String,
     * int)
     */
    @Override
    public final void onError(final String html, final int bad_response_code) {

        // remember the last "bad" html for these error codes only:
        switch (bad_response_code) {

            // Only these two codes overwrite lastBadHtml. Any other code leaves the previously
            // stored HTML in place.
            case MetadataTask.RESULT_BAD_RESPONSE_CODE:
            case MetadataTask.RESULT_BAD_HTML:
                outer.lastBadHtml = html;
                break;
            // no default
        }
    }
}
