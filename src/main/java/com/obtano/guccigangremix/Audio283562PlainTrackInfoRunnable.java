/*
 * Replaces the metadata progress dialog with the track info dialog for the item on the Audio283562
 * instance, using only the item's title and description and blanking the artist, album, year and
 * shoutcast fields.
 */
package com.obtano.guccigangremix;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Audio283562PlainTrackInfoRunnable implements Runnable {
    final Audio283562 outer;
    final AudioItem item;

	Audio283562PlainTrackInfoRunnable(Audio283562 audio283562, AudioItem audioItem) {
		super();
		outer = audio283562;
		item = audioItem;
	}

    @Override
    public final void run() {
        outer.removeDialog(Audio283562.DIALOG_GETTING_METADATA);
        outer.clearTrackInfo();
        outer.resetTrackInfoViews();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the views read the new values, including the
        // blank ones.
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;

        // Display dialog
        outer.showDialog(Audio283562.DIALOG_TRACK_INFO);
    }
}
