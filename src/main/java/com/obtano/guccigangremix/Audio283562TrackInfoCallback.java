package com.obtano.guccigangremix;

/**
 * Fills in the track info from the fetched track information and shows the track info dialog.
 */
final class Audio283562TrackInfoCallback implements TrackInfoCallback {
    final Audio283562 outer;
    final AudioItem item;	

	Audio283562TrackInfoCallback(Audio283562 audio283562, AudioItem audioItem) {
		super();
		outer = audio283562;
		item = audioItem;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown.
        outer.removeDialog(Audio283562.DIALOG_GETTING_METADATA);
        outer.clearTrackInfo();

        // Set instance variables for track info dialog box
        outer.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are assigned first so the views read the new values. showingTrackInfo is set
        // before the refresh.
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoViews();

        // Display dialog
        outer.showDialog(Audio283562.DIALOG_TRACK_INFO);
    } 	
}
