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
     * Keeps the returned html for the result codes -3 and -1.
     */
	@Override
	public final void onError(
			String html,
			int fetchResultCode) {
		// Only codes -3 and -1 keep the html. Every other error code is ignored.
		switch (fetchResultCode) {
		case -3:
		case -1:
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
