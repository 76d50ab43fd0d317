package com.obtano.guccigangremix;

/**
 * Passes fetched metadata for item on to its owner.
 */
final class Audio283598MetadataListener implements MetadataFetchTask.PlaylistListener {
	final Audio283562 owner;
	final AudioItem item;

	Audio283598MetadataListener(Audio283562 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String resultError, int status) {
		// Only these two statuses store the error text on the owner; any other status is ignored.
		switch (status){
			case MetadataTask.RESULT_BAD_RESPONSE_CODE:
			case MetadataTask.RESULT_BAD_HTML:
				owner.lastBadHtml = resultError;
				return;
		}
	}
}
