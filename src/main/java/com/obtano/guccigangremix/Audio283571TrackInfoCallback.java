package com.obtano.guccigangremix;

/**
 * An adapted {@link TrackInfoCallback} to run when track info is complete.
 */
final class Audio283571TrackInfoCallback implements TrackInfoCallback {

    final Audio283591 outer;

    /**
     * The audio item for which track info would be shown.
     */
    final AudioItem item;

    /**
     * @param outer The activity that owns this callback.
     * @param item  The audio item for which track info would be shown.
     */
    Audio283571TrackInfoCallback(Audio283591 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /*
     * (non-Javadoc)
     * @see com.obtano.guccigangremix.TrackInfoCallback#onTrackInfo(com.obtano.guccigangremix
     * .TrackInfo)
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // dialog 3 is the loading dialog, dialog 2 the track info dialog
        outer.removeDialog(3);
        // Clearing first ensures no field from an earlier item survives. Every field is then
        // assigned again below.
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year, instead of
        // skipping it.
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

        // bind the track info views:
        outer.bindTrackInfoViews();
        // and finally, show the whole shebang:
        outer.showingTrackInfo = true;
        // Here the views are reset after binding. The plain runnable resets them before the fields
        // are filled.
        outer.resetTrackInfoViews();
        outer.showDialog(2);
    }
}
