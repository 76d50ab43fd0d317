package com.obtano.guccigangremix;

/**
 * Receives the result of a metadata fetch for the selected item.
 */
final class Audio283562MetadataListener implements MetadataFetchTask.PlaylistListener {
    final Audio283562 outer;
    final AudioItem item;

	Audio283562MetadataListener(Audio283562 audio283562, AudioItem audioItem) {
		super();
		outer = audio283562;
		item = audioItem;
	}
	
    /**
     * Keeps the returned html for a bad response code or a bad status page.
     */
	@Override
	public final void onError(
			String html,
			int fetchResultCode) {
		// Only these two codes keep the html. Every other error code is ignored.
		switch (fetchResultCode) {
		case MetadataTask.RESULT_BAD_RESPONSE_CODE:
		case MetadataTask.RESULT_BAD_HTML:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		// Shows the info for the item captured at construction, not the currently selected one.
		outer.showTrackInfo(item, metadata);
	}
}
