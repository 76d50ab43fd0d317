package com.obtano.guccigangremix;

/**
 * Shows dialog 2 with only the item's title and description; every other info field is set empty.
 */
final class Audio283598$18 implements Runnable {
	final Audio283598 owner;
	final AudioItem item;

	Audio283598$18(Audio283598 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio283598.access$5300(owner);
		Audio283598.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoTrack = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio283598.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
