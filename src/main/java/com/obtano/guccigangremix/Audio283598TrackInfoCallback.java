package com.obtano.guccigangremix;

/**
 * Replaces the progress dialog with the track info dialog once track info for item arrives,
 * filling the owner's info fields first.
 */
final class Audio283598TrackInfoCallback implements TrackInfoCallback {
	final Audio283562 owner;
	final AudioItem item;

	Audio283598TrackInfoCallback(Audio283562 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio283562.DIALOG_GETTING_METADATA);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {	
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoYear = trackInfo.year;
			owner.trackInfoAlbum = trackInfo.album;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoViews();
		owner.showDialog(Audio283562.DIALOG_TRACK_INFO);
	}
}
