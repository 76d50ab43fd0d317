package com.obtano.guccigangremix;

/**
 * Replaces dialog 3 with dialog 2 once track info for item arrives, filling the owner's info
 * fields first.
 */
final class Audio283598$17 implements TrackInfoCallback {
	final Audio283598 owner;
	final AudioItem item;

	Audio283598$17(Audio283598 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio283598.access$5300(owner);
		owner.infoTitle = item.title;
		if (trackInfo != null) {	
			owner.infoArtist = trackInfo.artist;
			owner.infoTrack = trackInfo.track;
			owner.infoAlbum = trackInfo.album;
		} else {
			owner.infoArtist = "";
			owner.infoTrack = "";
			owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio283598.access$5100(owner);
		owner.trackInfoReady = true;
		Audio283598.access$5500(owner);
		owner.showDialog(2);
	}
}
