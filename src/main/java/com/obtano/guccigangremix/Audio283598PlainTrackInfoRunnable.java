package com.obtano.guccigangremix;

/**
 * Shows the track info dialog with only the item's title and description; every other info field is set empty.
 */
final class Audio283598PlainTrackInfoRunnable implements Runnable {
	final Audio283562 owner;
	final AudioItem item;

	Audio283598PlainTrackInfoRunnable(Audio283562 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio283562.DIALOG_GETTING_METADATA);
		owner.clearTrackInfo();
		owner.resetTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio283562.DIALOG_TRACK_INFO);
	}
}
